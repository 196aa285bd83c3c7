package uk.co.alrevel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Duration;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;

/**
 * Playback controls for a linked BCMediaPlayer.
 */
public class BCMediaControls extends GridPane {
    private ImageView playIcon;
    private ImageView pauseIcon;
    private ImageView stopIcon;
    private ImageView volumeLowIcon;
    private ImageView volumeMidIcon;
    private ImageView volumeHighIcon;
    private ImageView volumeMuteIcon;
    private Slider progressSlider;
    private Slider volumeSlider;
    private Button playPauseButton;
    private Button stopButton;
    private Button muteButton;
    private Label fileNameLabel;
    private Label progressLabel;
    private final int PROGRESS_SLIDER_WIDTH = 350;
    private final int VOLUME_SLIDER_WIDTH = 100;
    private final int BUTTON_WIDTH = 35;
    private final int BUTTON_HEIGHT = 30;
    private final int ICON_SIZE = 20;
    private BCMediaPlayer mediaPlayer;
    private double volumeSliderMin = 0;
    private double volumeSliderMax = 100;
    private double progressSliderMin = 0;
    /**
     * A placeholder maximum of 1 is used until the media duration, in milliseconds, is known.
     */
    private double progressSliderMax = 1;
    private double progressSliderValue = 0;
    private int playPauseButtonColumnIndex = 0;
    private int playPauseButtonRowIndex = 0;
    private int stopButtonColumnIndex = 1;
    private int stopButtonRowIndex = 0;
    private int fileNameLabelColumnIndex = 2;
    private int fileNameLabelRowIndex = 0;
    private int volumeSliderColumnIndex = 3;
    private int volumeSliderRowIndex = 0;
    private int muteButtonColumnIndex = 4;
    private int muteButtonRowIndex = 0;
    private double ControlBarHgap = 5;
    private int paneColumnIndex = 0;
    private int paneRowIndex = 1;
    private int progressLabelColumnIndex = 1;
    private int progressLabelRowIndex = 0;
    private int ProgressSliderColumnIndex = 0;
    private int ProgressSliderRowIndex = 0;

    /**
     * This is the main initializer for the class.
     * <p>
     * There is an associated mediaplayer from the BCMediaPlayer class to link.
     * <p>
     * The BCMediaControls class uses a GridPane object. The following items are added
     * to the grid pane:
     * <ul>
     * <li>Play and pause button</li>
     * <li>Stop button</li>
     * <li>File name</li>
     * <li>Mute button</li>
     * <li>Volume slider</li>
     * <li>Playback bar</li>
     * <li>Playback indication label</li>
     * </ul>
     * <p>
     * 
     * @param mediaPlayer Linked mediaplayer.
     * 
     * @see BCMediaPlayer
     */
    public BCMediaControls(BCMediaPlayer mediaPlayer) {
        this.mediaPlayer=mediaPlayer;

        // Setting up icons and objects
        setupIcons();
        setupPlayPauseButton();
        setupStopButton();     
        setupMuteButton();
        // The label and slider fields must be created before setOnReadyValues, whose handler
        // writes to both.
        setupProgressLabel();
        setupFileNameLabel();
        setupProgressSlider();
        setupVolumeSlider();

        // The duration is unknown until the media is ready, so the slider maximum is set here
        // rather than at construction.
        setOnReadyValues();

        // Setting up buttons, labels, and sliders in controls frame
        setUpFraming();
    }

    /**
     * These values update once the media is loaded in
     * mediaplayer and can be displayed on GUI.
     */
    private void setOnReadyValues() {
        // setOnReady holds a single handler, so any handler set earlier on this MediaPlayer is
        // replaced.
        mediaPlayer.getMediaPlayer().setOnReady(new Runnable() {
            public void run() {
                progressSlider.setMax(mediaPlayer.getDuration().toMillis());
                progressLabel.setText(mediaPlayer.getProgressString());
            }
        });
    }

    /**
     * Accesses resources folder to return icon image from path string
     * 
     * @param resourcePath Path to select icon in resources folder.
     * @return Icon at resourcePath location
     */
    private ImageView iconFromResource(String resourcePath) {
        try (InputStream stream = getClass().getResourceAsStream(resourcePath)) {
            return new ImageView(new Image(stream));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * All icons used for buttons are initialized here.
     */
    private void setupIcons() {
        playIcon = iconFromResource("/icons/playIcon.png");
        playIcon.setFitHeight(ICON_SIZE);
        playIcon.setFitWidth(ICON_SIZE);
        pauseIcon = iconFromResource("/icons/pauseIcon.png");
        pauseIcon.setFitHeight(ICON_SIZE);
        pauseIcon.setFitWidth(ICON_SIZE);
        stopIcon=iconFromResource("/icons/stopIcon.png");
        stopIcon.setFitHeight(ICON_SIZE);
        stopIcon.setFitWidth(ICON_SIZE);
        volumeLowIcon=iconFromResource("/icons/volumeLowIcon.png");
        volumeLowIcon.setFitHeight(ICON_SIZE);
        volumeLowIcon.setFitWidth(ICON_SIZE);
        volumeMidIcon=iconFromResource("/icons/volumeMidIcon.png");
        volumeMidIcon.setFitHeight(ICON_SIZE);
        volumeMidIcon.setFitWidth(ICON_SIZE);
        volumeHighIcon=iconFromResource("/icons/volumeHighIcon.png");
        volumeHighIcon.setFitHeight(ICON_SIZE);
        volumeHighIcon.setFitWidth(ICON_SIZE);
        volumeMuteIcon=iconFromResource("/icons/volumeMuteIcon.png");
        volumeMuteIcon.setFitHeight(ICON_SIZE);
        volumeMuteIcon.setFitWidth(ICON_SIZE);
    }

    /**
     * Adds UI handlers to the play and pause button.
     * Depending on state of the mediaplayer the correct
     * icon is displayed, as well as pausing and playing
     * through mediaplayer.
     */
    private void setupPlayPauseButton() {
        playPauseButton=new Button();
        playPauseButton.setMinSize(BUTTON_WIDTH, BUTTON_HEIGHT);
        playPauseButton.setOnAction(event -> mediaPlayer.togglePlayPause());
        // No graphic is set here; the play or pause icon comes only from this listener.
        mediaPlayer.addPlayPauseListener(isPlaying -> {
            if(isPlaying) {
                playPauseButton.setGraphic(pauseIcon);
            } else {
                playPauseButton.setGraphic(playIcon);
            }
        });
    }

    
    /**
     * Handler for stopping mediaplayer.
     */
    private void setupStopButton() {
        stopButton=new Button();
        stopButton.setOnAction(event -> {
            mediaPlayer.stop();
            // After stopping, the slider and label are moved to whatever time the player now reports.
            progressSlider.setValue(mediaPlayer.getPlaybackTime().toMillis());
            progressLabel.setText(mediaPlayer.getProgressString());
        });
        stopButton.setMinSize(BUTTON_WIDTH, BUTTON_HEIGHT);
        stopButton.setGraphic(stopIcon);
    }

    /**
     * Handler for mute button. Icon changes depending on volume
     * of the player. Mute button represents sound going faded and
     * to mute for low and mute respective ways.
     */
    private void setupMuteButton() {
        muteButton = new Button();
        muteButton.setMinSize(BUTTON_WIDTH,BUTTON_HEIGHT);
        muteButton.setGraphic(volumeHighIcon);
        muteButton.setOnAction(event -> mediaPlayer.toggleMute());
        mediaPlayer.addVolumeListener((volume,isMuted) -> {
            // Muted or an integer volume of 0 shows the mute icon. Otherwise 1–32 is low, 33–65 is
            // mid and 66 or more is high, so 50 shows mid.
            if(isMuted==true||volume.intValue()==0) {
                muteButton.setGraphic(volumeMuteIcon);
            } else {
                if (volume.intValue()<33) {
                    muteButton.setGraphic(volumeLowIcon);
                } else if(volume.intValue()<66) {
                    muteButton.setGraphic(volumeMidIcon);
                } else {
                    muteButton.setGraphic(volumeHighIcon);
                }
            }
        });
    }

    /**
     * Handler for file name display.
     */
    private void setupFileNameLabel() {
        fileNameLabel=new Label("");
        // getSource returns a URI string, and getName keeps the text after the last slash. For
        // example, ".../testFiles/clock.mp4" gives "clock.mp4", with any %-escapes left in.
        File file = new File(mediaPlayer.getMediaPlayer().getMedia().getSource());
        fileNameLabel.setText(file.getName());
    }

    /**
     * Handler for volume slider. This sets volume on mediaplayer.
     */
    private void setupVolumeSlider() {
        volumeSlider = new Slider(volumeSliderMin,volumeSliderMax,mediaPlayer.getVolumePercentage());
        volumeSlider.setMinWidth(VOLUME_SLIDER_WIDTH);
        volumeSlider.setMaxWidth(VOLUME_SLIDER_WIDTH);
        // The player's current percentage is passed back through its setter before any slider
        // input.
        mediaPlayer.setVolumePercentage(mediaPlayer.getVolumePercentage());
        // Only mouse drags and clicks reach the player, and the value is truncated, so 42.9 sets
        // 42.
        volumeSlider.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> mediaPlayer.setVolumePercentage((int) volumeSlider.getValue()));
        volumeSlider.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> mediaPlayer.setVolumePercentage((int) volumeSlider.getValue()));
    }

    /**
     * Handler for playback slider. This also sets the position of the playback head.
     * Pressing, dragging and releasing the slider set a new playback position on the mediaplayer.
     */
    private void setupProgressSlider() {
        progressSlider =new Slider(progressSliderMin,progressSliderMax,progressSliderValue);
        progressSlider.setMinWidth(PROGRESS_SLIDER_WIDTH);
        // The maximum is refreshed on every tick in case the duration was not yet known when the
        // slider was built.
        mediaPlayer.addPlaybackListener(time -> {
            progressSlider.setMax(mediaPlayer.getDuration().toMillis());
            progressSlider.setValue(time.toMillis());
        });
        progressSlider.addEventFilter(MouseEvent.MOUSE_DRAGGED,event -> {
            updateProgressFromSlider();
        });
        // The position is applied before hold() on press and again before release() on release, so
        // the final slider value is the one kept.
        progressSlider.addEventFilter(MouseEvent.MOUSE_PRESSED,event -> {
            updateProgressFromSlider();
            mediaPlayer.hold();
        });
        progressSlider.addEventFilter(MouseEvent.MOUSE_RELEASED,event -> {
            updateProgressFromSlider();
            mediaPlayer.release();
        });
    }

    /**
     * Sets playback position on mediaplayer from position on slider
     */
    private void updateProgressFromSlider() {
        // Slider values are milliseconds and are truncated, so 1500.7 seeks to 1500 ms. This is
        // java.time.Duration, not the JavaFX type.
        int millis=(int) progressSlider.getValue();
        mediaPlayer.setPlaybackTime(Duration.ofMillis(millis));
        progressLabel.setText(mediaPlayer.getProgressString());
    }

    /**
     * Handler for displaying playback time.
     */
    private void setupProgressLabel() {
        progressLabel=new Label("");
        // This is a separate listener from the slider's, so the label updates even while the
        // slider is being handled.
        mediaPlayer.addPlaybackListener(time -> progressLabel.setText(mediaPlayer.getProgressString()));
    }
    
    /**
     * Grid pane that holds buttons in bar.
     * Sets control position of controls in GridPane object.
     * @see GridPane
     */
    private void setUpFraming() {
        GridPane pane = new GridPane();
        pane.add(playPauseButton, playPauseButtonColumnIndex, playPauseButtonRowIndex);
        pane.add(stopButton, stopButtonColumnIndex, stopButtonRowIndex);
        pane.add(fileNameLabel, fileNameLabelColumnIndex, fileNameLabelRowIndex);
        pane.add(volumeSlider, volumeSliderColumnIndex, volumeSliderRowIndex);
        pane.add(muteButton, muteButtonColumnIndex, muteButtonRowIndex);
        // The bar's minimum width matches the progress slider so both rows line up.
        pane.setMinWidth(PROGRESS_SLIDER_WIDTH);
        pane.setHgap(ControlBarHgap);
        // The outer grid puts the slider at (0,0), the time label beside it at (1,0), and the
        // button bar below at (0,1).
        add(pane,paneColumnIndex,paneRowIndex);
        add(progressLabel,progressLabelColumnIndex,progressLabelRowIndex);
        add(progressSlider,ProgressSliderColumnIndex,ProgressSliderRowIndex);
    }

}
