/*
 * Wraps a MediaPlayer on the music stream and tracks whether audio is playing and when that state
 * last changed. The completion listener resets the player and clears playing; release stops,
 * resets and frees it and nulls the field.
 */
package app.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import app.webview.MessageHandler;

/**
 * 音关播放器
 */
public class AudioPlayer {
    public String source;
    public boolean playing = false;
    public long lastChangeTime = System.currentTimeMillis();
    public Context context;
    public MediaPlayer mediaPlayer;

    public AudioPlayer(Context context) {
        this.context = context;
        new MessageHandler();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Reset returns the player to its idle state, so a new data source is needed
                // before it can play again.
                AudioPlayer.this.mediaPlayer.reset();
                playing = false;
                lastChangeTime = System.currentTimeMillis();
            }
        });

    }

    public void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            // Nulling makes repeated release calls do nothing.
            mediaPlayer = null;
        }
    }
}
