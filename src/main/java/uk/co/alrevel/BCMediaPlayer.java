package uk.co.alrevel;

import java.io.File;
import java.net.MalformedURLException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.scene.layout.Pane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaPlayer.Status;
import javafx.scene.media.MediaView;
import javafx.util.Duration;

/**
 * Video player node. It shows one media file in a MediaView held inside this pane.
 *
 * @see BCMediaControls
 */
public class BCMediaPlayer extends Pane {
    private MediaPlayer mediaPlayer;
    private MediaView mediaView;
    private final double VOLUME_SCALE = 100;
    /**
     * Whether the player was playing when hold() was called, so release() knows to play again.
     */
    private boolean playingBeforeHold = false;
    /**
     * Whether the progress slider holds the player. The times of the seeks that the slider asks
     * for land after it has moved on, so they aren't reported to the playback listeners.
     */
    private boolean held = false;
    /**
     * Time the player was last sent to by a seek or stop, reported until it plays again,
     * because the player reports its old time until it gets there.
     */
    private Duration seekTime = null;

    /**
     * This is the main initializer for the class.
     * <p>
     * The media is opened from a path relative to the working directory.
     *
     * @param mediaPath Path of the media file to play.
     * @throws MalformedURLException If the path can't be turned into a URL.
     */
    public BCMediaPlayer(String mediaPath) throws MalformedURLException {
        Media media = new Media(new File(mediaPath).toURI().toURL().toString());
        mediaPlayer = new MediaPlayer(media);
        mediaView = new MediaView(mediaPlayer);
        mediaView.setPreserveRatio(true);
        getChildren().add(mediaView);
    }

    /**
     * Sets the shown width of the video. The height follows the video's ratio.
     *
     * @param width Width in pixels.
     */
    public void setWidth(int width) {
        mediaView.setFitWidth(width);
    }

    /**
     * Sets where the video sits inside this player.
     *
     * @param x Offset from the left.
     * @param y Offset from the top.
     */
    public void setMediaPosition(double x, double y) {
        mediaView.setLayoutX(x);
        mediaView.setLayoutY(y);
    }

    /**
     * @return The MediaPlayer that plays the media.
     */
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * @return Total time of the media.
     */
    public Duration getDuration() {
        return mediaPlayer.getTotalDuration();
    }

    /**
     * @return Current time of playback.
     */
    public Duration getPlaybackTime() {
        return seekTime != null ? seekTime : mediaPlayer.currentTimeProperty().get();
    }

    /**
     * Moves playback to a new time.
     *
     * @param time Time to seek to.
     */
    public void setPlaybackTime(java.time.Duration time) {
        seekTime = Duration.millis(time.toMillis());
        mediaPlayer.seek(seekTime);
    }

    /**
     * @return Current time and total time as text, for example "0:03 / 0:06".
     */
    public String getProgressString() {
        return timeString(getPlaybackTime()) + " / " + timeString(getDuration());
    }

    /**
     * @param time Time to show.
     * @return Time as minutes and seconds, for example "1:05".
     */
    private String timeString(Duration time) {
        int seconds = (int) time.toSeconds();
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Plays when the player is not playing, and pauses when it is.
     */
    public void togglePlayPause() {
        if (mediaPlayer.getStatus() == Status.PLAYING) {
            mediaPlayer.pause();
        } else {
            play();
        }
    }

    /**
     * Starts playback, from where the player is.
     */
    private void play() {
        seekTime = null;
        mediaPlayer.play();
    }

    /**
     * Stops playback, back at the start.
     */
    public void stop() {
        mediaPlayer.stop();
        seekTime = mediaPlayer.getStartTime();
    }

    /**
     * Pauses a playing player while the progress slider is held, and stops reporting its time.
     */
    public void hold() {
        held = true;
        playingBeforeHold = mediaPlayer.getStatus() == Status.PLAYING;
        if (playingBeforeHold) {
            mediaPlayer.pause();
        }
    }

    /**
     * Reports the time again, and plays again if the player was playing when hold() was called.
     */
    public void release() {
        held = false;
        if (playingBeforeHold) {
            play();
        }
    }

    /**
     * Mutes an unmuted player, and unmutes a muted one.
     */
    public void toggleMute() {
        mediaPlayer.setMute(!mediaPlayer.isMute());
    }

    /**
     * @return Volume from 0 to 100.
     */
    public int getVolumePercentage() {
        return (int) Math.round(mediaPlayer.getVolume() * VOLUME_SCALE);
    }

    /**
     * @param volume Volume from 0 to 100.
     */
    public void setVolumePercentage(int volume) {
        mediaPlayer.setVolume(volume / VOLUME_SCALE);
    }

    /**
     * Calls the listener with whether the player now plays, each time its status changes.
     *
     * @param listener Takes true while playing.
     */
    public void addPlayPauseListener(Consumer<Boolean> listener) {
        mediaPlayer.statusProperty().addListener((observable, oldStatus, status) -> listener.accept(status == Status.PLAYING));
    }

    /**
     * Calls the listener with the volume from 0 to 100 and the mute flag, whenever either changes.
     *
     * @param listener Takes the volume and whether the player is muted.
     */
    public void addVolumeListener(BiConsumer<Number, Boolean> listener) {
        InvalidationListener volumeChange = observable -> listener.accept(getVolumePercentage(), mediaPlayer.isMute());
        mediaPlayer.volumeProperty().addListener(volumeChange);
        mediaPlayer.muteProperty().addListener(volumeChange);
    }

    /**
     * Calls the listener with the current time whenever it changes, while the player isn't held.
     *
     * @param listener Takes the current time.
     */
    public void addPlaybackListener(Consumer<Duration> listener) {
        mediaPlayer.currentTimeProperty().addListener((observable, oldTime, time) -> {
            if (!held) {
                listener.accept(time);
            }
        });
    }
}
