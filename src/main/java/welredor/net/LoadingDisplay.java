/*
 * A JavaFX preloader that shows a window built from LoadingDisplay.fxml while the application
 * loads, and hides that window once the application is about to start.
 */
package welredor.net;

import java.io.IOException;

import javafx.application.Preloader;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class LoadingDisplay extends Preloader {
    /**
     * Kept from start so the later notification can hide the same window.
     */
    Stage stage = null;

    @Override
    public void start(Stage stage) throws IOException {
        this.stage = stage;
        stage.setScene(new Scene(FXMLLoader.load(getClass().getResource("LoadingDisplay.fxml"))));
        stage.show();
    }

    @Override
    public void handleStateChangeNotification(StateChangeNotification info) {
        // BEFORE_START comes just before the application's start method runs.
        if(info.getType()==StateChangeNotification.Type.BEFORE_START){
            stage.hide();
        }
    }
}
