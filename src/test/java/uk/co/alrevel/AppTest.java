/*
 * Tests launch the real App on a new Stage, find the player and controls by their cells in the
 * root GridPane, and read private fields of BCMediaControls by reflection. UI actions and most
 * reads run on the FX thread through fx(), and state that changes later, as media does, is polled
 * with waitFor(). Each test starts only after the player reaches READY, and ends by disposing the
 * MediaPlayer and closing the window.
 */
package uk.co.alrevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.EventType;
import javafx.geometry.BoundingBox;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaPlayer.Status;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Starts the program with App.start on a real Stage and drives the controls on the FX thread.
 */
class AppTest {
    private Stage stage;
    private BCMediaPlayer player;
    private BCMediaControls controls;
    private MediaPlayer media;

    @BeforeAll
    static void startFx() {
        // Without turning off implicit exit, closing the only window in closeApp could shut the FX
        // runtime down, and later tests could then not run anything on it.
        Platform.startup(() -> Platform.setImplicitExit(false));
    }

    @BeforeEach
    void startApp() throws Exception {
        // The Stage is built and App.start called on the FX thread, as JavaFX needs for windows.
        stage = fx(() -> {
            Stage window = new Stage();
            new App().start(window);
            return window;
        });
        GridPane grid = (GridPane) stage.getScene().getRoot();
        player = (BCMediaPlayer) cell(grid, 0, 0);
        controls = (BCMediaControls) cell(grid, 0, 1);
        media = player.getMediaPlayer();
        // Total duration and slider limits are only known once the media has loaded, so every test
        // waits for READY first.
        waitFor(() -> media.getStatus() == Status.READY);
    }

    @AfterEach
    void closeApp() throws Exception {
        fx(() -> {
            // Disposing the player before closing lets each test's new player open the file
            // afresh.
            media.dispose();
            stage.close();
            return null;
        });
    }

    @Test
    void startShowsPlayerAboveControlsInWindow() throws Exception {
        assertEquals(1080, stage.getScene().getWidth());
        assertEquals(720, stage.getScene().getHeight());
        assertTrue(stage.isShowing());
        assertEquals(new BoundingBox(300, 200, 400, 300), player.getChildren().get(0).getBoundsInParent());
    }

    @Test
    void fileNameLabelShowsMediaFileName() throws Exception {
        assertEquals("clock.mp4", this.<Label>field("fileNameLabel").getText());
    }

    @Test
    void playPauseButtonPlaysAndPausesWithItsIcon() throws Exception {
        Button button = field("playPauseButton");
        assertSame(field("playIcon"), button.getGraphic());
        fx(() -> { button.fire(); return null; });
        waitFor(() -> media.getStatus() == Status.PLAYING && button.getGraphic() == field("pauseIcon"));
        fx(() -> { button.fire(); return null; });
        waitFor(() -> media.getStatus() == Status.PAUSED && button.getGraphic() == field("playIcon"));
    }

    @Test
    void stopButtonStopsAtStartAndPlaysAgainFromThere() throws Exception {
        Slider slider = field("progressSlider");
        Label label = field("progressLabel");
        // Starting near the end of the roughly 6-second clip lets it reach its end within the
        // wait.
        fx(() -> { media.seek(Duration.millis(5500)); media.play(); return null; });
        waitFor(() -> media.getCurrentTime().equals(media.getTotalDuration()));
        fx(() -> { this.<Button>field("stopButton").fire(); return null; });
        waitFor(() -> media.getStatus() == Status.STOPPED);
        // The stop reports the start time through seekTime, so the label shows 0:00 even before
        // the player itself gets there.
        assertEquals(0, fx(() -> media.getCurrentTime().toMillis()));
        assertEquals(0, slider.getValue());
        assertEquals("0:00 / 0:06", label.getText());
        fx(() -> { this.<Button>field("playPauseButton").fire(); return null; });
        waitFor(() -> label.getText().equals("0:01 / 0:06"));
        // A value under 2000 ms shows playback restarted from the start, not from the end it was
        // stopped at.
        assertTrue(slider.getValue() < 2000);
    }

    @Test
    void progressFollowsPlaybackOnceReady() throws Exception {
        Slider slider = field("progressSlider");
        Label label = field("progressLabel");
        waitFor(() -> slider.getMax() == media.getTotalDuration().toMillis());
        assertEquals(6000, slider.getMax(), 100);
        assertEquals("0:00 / 0:06", label.getText());
        fx(() -> { media.play(); return null; });
        waitFor(() -> label.getText().equals("0:02 / 0:06"));
        double playing = fx(() -> media.getCurrentTime().toMillis());
        // The slider follows currentTime through a listener, so it may lag the value read here;
        // 500 ms is allowed.
        assertEquals(playing, slider.getValue(), 500);
    }

    @Test
    void draggingProgressSliderSeeksAndHoldsPlayback() throws Exception {
        Slider slider = field("progressSlider");
        Label label = field("progressLabel");
        fx(() -> { media.play(); return null; });
        waitFor(() -> media.getStatus() == Status.PLAYING);
        // As on screen, the slider's filters see each mouse event before the slider moves.
        fx(() -> {
            mouse(slider, MouseEvent.MOUSE_PRESSED);
            slider.setValue(2000);
            return null;
        });
        // Pressing the slider calls hold(), which pauses a playing player.
        waitFor(() -> media.getStatus() == Status.PAUSED);
        fx(() -> {
            mouse(slider, MouseEvent.MOUSE_DRAGGED);
            slider.setValue(3500);
            return null;
        });
        // The pause lets any late time events arrive; while held they must not move the slider off
        // 3500.
        Thread.sleep(300);
        assertEquals(3500, slider.getValue());
        fx(() -> { mouse(slider, MouseEvent.MOUSE_RELEASED); return null; });
        // The label comes from seekTime, so it shows the sought time at once: 3500 ms is 3 whole
        // seconds, "0:03".
        assertEquals("0:03 / 0:06", label.getText());
        waitFor(() -> media.getStatus() == Status.PLAYING);
        // Release plays again, since the player was playing when held, and it resumes from the
        // sought time.
        assertTrue(fx(() -> media.getCurrentTime().toMillis()) >= 3500);
        waitFor(() -> label.getText().equals("0:04 / 0:06"));
    }

    @Test
    void seekingPausedPlayerLeavesItPaused() throws Exception {
        Slider slider = field("progressSlider");
        fx(() -> {
            // Setting the value before the press is like a click that jumps along the track.
            slider.setValue(4200);
            mouse(slider, MouseEvent.MOUSE_PRESSED);
            mouse(slider, MouseEvent.MOUSE_RELEASED);
            return null;
        });
        assertEquals("0:04 / 0:06", this.<Label>field("progressLabel").getText());
        waitFor(() -> media.getCurrentTime().toMillis() == 4200);
        Thread.sleep(300);
        // The player was not playing when held, so release leaves it READY rather than playing it.
        assertEquals(Status.READY, media.getStatus());
    }

    @Test
    void volumeSliderSetsVolumeAndMuteIconFollows() throws Exception {
        Slider slider = field("volumeSlider");
        Button mute = field("muteButton");
        // The 32.9 and 33 cases sit either side of the low and mid icon boundary.
        String[][] cases = {{"0", "volumeMuteIcon"}, {"32.9", "volumeLowIcon"}, {"33", "volumeMidIcon"}, {"66", "volumeHighIcon"}};
        for (String[] volumeAndIcon : cases) {
            fx(() -> {
                slider.setValue(Double.parseDouble(volumeAndIcon[0]));
                mouse(slider, MouseEvent.MOUSE_CLICKED);
                return null;
            });
            // The expected volume drops the fraction, so 32.9 gives 32 and a volume of 0.32.
            assertEquals((int) Double.parseDouble(volumeAndIcon[0]) / 100.0, media.getVolume(), 1e-9);
            assertSame(field(volumeAndIcon[1]), mute.getGraphic(), volumeAndIcon[0]);
        }
    }

    @Test
    void muteButtonMutesAndUnmutesWithItsIcon() throws Exception {
        Button mute = field("muteButton");
        fx(() -> { mute.fire(); return null; });
        assertTrue(media.isMute());
        assertSame(field("volumeMuteIcon"), mute.getGraphic());
        fx(() -> { mute.fire(); return null; });
        assertFalse(media.isMute());
        // After unmuting, the icon follows the volume, which is still high here.
        assertSame(field("volumeHighIcon"), mute.getGraphic());
    }

    /**
     * Runs the call on the FX thread and waits for its result.
     */
    private static <T> T fx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Any failure inside the call, assertions included, is passed back so the test
                // thread sees it from get().
                result.complete(call.call());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        // The 10-second limit makes a blocked FX thread fail the test instead of hanging it.
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * Checks the condition on the FX thread until it holds, for at most 10 seconds.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each check goes through fx(), so the condition reads FX state on the FX thread, every 20
        // ms until the deadline.
        long end = System.currentTimeMillis() + 10000;
        while (!fx(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    private static Node cell(GridPane grid, int column, int row) {
        // orElseThrow fails the setup when nothing sits in the asked cell.
        return grid.getChildren().stream()
                .filter(node -> GridPane.getColumnIndex(node) == column && GridPane.getRowIndex(node) == row)
                .findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws ReflectiveOperationException {
        // The controls keep their nodes in private fields, which are opened with setAccessible
        // before reading.
        java.lang.reflect.Field field = BCMediaControls.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(controls);
    }

    private static void mouse(Node target, EventType<MouseEvent> type) {
        // The event is a primary-button event with one click and the primary button down, at point
        // 0,0, and no pick result.
        target.fireEvent(new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
    }
}
