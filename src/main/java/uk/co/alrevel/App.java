package uk.co.alrevel;

import java.net.MalformedURLException;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

/**
 * Start of program
 *
 * Most of the remote elements here are temporary and only in place for testing
 * and developing.
 * 
 */
public class App extends Application {

    /**
     * Setting up object is held here.
     * 
     * @see BCMediaPlayer
     * @see BCMediaControls
     */
    @Override
    public void start(Stage stage) throws MalformedURLException {
        
        // temporary
        // most values here can be changed in code
        int mediaWidth = 400;
        Double mediaX=300.0,mediaY=200.0;
        int BCMP_ColumnIndex=0,BCMP_RowIndex=0;
        // Row 1 places the controls directly below the player in row 0.
        int BCMC_ColumnIndex=0,BCMC_RowIndex=1;
        int sceneWidth=1080,sceneHeight=720;

        // test file
        String mediaPath = "testFiles/clock.mp4";

        // setting up objects
        BCMediaPlayer BCMP=new BCMediaPlayer(mediaPath);
        BCMP.setWidth(mediaWidth);
        BCMP.setMediaPosition(mediaX,mediaY);

        // The player must exist first, because the controls read its media source and register
        // listeners on it.
        BCMediaControls BCMC = new BCMediaControls(BCMP);

        // simple grid that allows each object to be added and displayed
        GridPane grid = new GridPane();
        grid.add(BCMP, BCMP_ColumnIndex, BCMP_RowIndex);
        grid.add(BCMC, BCMC_ColumnIndex, BCMC_RowIndex);

        // The grid is the scene root, so the player and controls share one 1080 by 720 window.
        Scene scene=new Scene(grid,sceneWidth,sceneHeight);

        stage.setScene(scene);
        stage.show();
    }
    
    public static void main(String[] args) {
        // This argument-free launch() works because it is called from inside the Application
        // subclass itself.
        launch();
    }
}
