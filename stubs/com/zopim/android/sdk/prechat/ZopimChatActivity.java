// Stand-in for the support chat SDK's chat screen (a remote service, not served here): a plain
// screen built in code that shows the visitor (from the last ZopimChat.setVisitorInfo) and the
// session's department (intent extras), and appends each sent line to the conversation. No
// network: nobody answers.
package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;

/**
 * startActivity copies the session config's department and tags into intent extras, adding
 * FLAG_ACTIVITY_NEW_TASK when the context is not an Activity. onCreate then builds the screen in
 * code and tags the visitor, conversation, message and send views so that they can be looked up by
 * tag. Sending trims the typed line, ignores blank input, and clears the field after appending.
 */
public class ZopimChatActivity extends Activity {
    public static final String EXTRA_DEPARTMENT = "department";
    public static final String EXTRA_TAGS = "tags";

    private TextView mConversation;
    private EditText mMessage;

    public static void startActivity(Context context, ZopimChat.SessionConfig config) {
        Intent intent = new Intent(context, ZopimChatActivity.class);
        if (config != null) {
            intent.putExtra(EXTRA_DEPARTMENT, config.getDepartment());
            intent.putExtra(EXTRA_TAGS, config.getTags());
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Support chat");
        title.setTextSize(20);
        root.addView(title);

        VisitorInfo visitor = ZopimChat.getVisitorInfo();
        StringBuilder info = new StringBuilder();
        info.append("Name: ").append(visitor == null || visitor.getName() == null ? "" : visitor.getName());
        info.append("\nEmail: ").append(visitor == null || visitor.getEmail() == null ? "" : visitor.getEmail());
        String department = getIntent().getStringExtra(EXTRA_DEPARTMENT);
        if (department != null && department.length() > 0) {
            info.append("\nDepartment: ").append(department);
        }
        TextView visitorView = new TextView(this);
        visitorView.setTag("visitor");
        visitorView.setText(info);
        root.addView(visitorView);

        ScrollView scroll = new ScrollView(this);
        mConversation = new TextView(this);
        mConversation.setTag("conversation");
        scroll.addView(mConversation);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout inputRow = new LinearLayout(this);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        mMessage = new EditText(this);
        mMessage.setTag("message");
        mMessage.setHint("Type a message");
        inputRow.addView(mMessage, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button send = new Button(this);
        send.setTag("send");
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        inputRow.addView(send);
        root.addView(inputRow);

        setContentView(root);
    }

    private void send() {
        String line = mMessage.getText().toString().trim();
        if (line.length() == 0) {
            return;
        }
        if (mConversation.length() > 0) {
            mConversation.append("\n");
        }
        mConversation.append("You: " + line);
        mMessage.setText("");
    }
}
