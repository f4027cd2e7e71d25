/*
 * Adds one RecyclerView decoration. On every draw pass it checks each visible child's horizontal
 * translation and fills the part of the row the child has slid away from with a light grey
 * rectangle. Children that are not translated are skipped. ItemDecoration.onDraw paints before the
 * children, so the strip lies under the moving card.
 */
package io.zalvania.ZalvaniaPlatform.listener;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Paints the strip that a card being swiped away uncovers, so the gap does not show the rows
 * behind.
 */
public class SetUpAnimationDecoratorHelper {

    public static void setUpAnimationDecorator(RecyclerView recyclerView) {
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            private final Paint background = new Paint();

            {
                background.setColor(Color.parseColor("#E0E0E0"));
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    float translationX = child.getTranslationX();
                    // For a row moved right, the strip runs from its left edge to left +
                    // translationX. For example, left 0 and translation 120 fill x 0 to 120.
                    if (translationX > 0) {
                        c.drawRect(child.getLeft(), child.getTop(), child.getLeft() + translationX, child.getBottom(), background);
                    } else if (translationX < 0) {
                        c.drawRect(child.getRight() + translationX, child.getTop(), child.getRight(), child.getBottom(), background);
                    }
                }
            }
        });
    }
}
