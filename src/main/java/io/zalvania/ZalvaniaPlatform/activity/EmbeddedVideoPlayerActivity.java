/*
 * Plays one URI full screen. A MediaController anchored to the VideoView supplies the playback
 * controls, and playback starts as soon as the URI is set.
 */
package io.zalvania.ZalvaniaPlatform.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import io.zalvania.ZalvaniaPlatform.R;

/**
 * Plays the video named by the "VideoURI" extra full screen, with the standard playback controls.
 */
public class EmbeddedVideoPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_embedded_video_player);

        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(this);
        // Anchoring places the controller's controls over the video view.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        String videoUri = getIntent().getStringExtra("VideoURI");
        // Without a "VideoURI" extra nothing is loaded, and the screen stays empty.
        if (videoUri != null) {
            videoView.setVideoURI(Uri.parse(videoUri));
            videoView.start();
        }
    }
}
