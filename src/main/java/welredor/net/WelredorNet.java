/*
 * JavaFX entry point: init sends a preloader notification, then downloads and runs the program
 * through StartDummy. start shows the error window only if a download or start failure was
 * recorded.
 */
package welredor.net;

import java.io.IOException;

import javafx.application.Application;
import javafx.application.Preloader;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class WelredorNet extends Application {
    StartDummy startDummy = null;
    
    @Override
    public void init( ) {
        fireNotification();
        
        System.setProperty("jnlp.nativebundle","win_ver1");
        
        String d = System.getProperty("sun.java2d.dpiaware");
        System.out.println("DPIAWARE::  " + d);
       
        startDummy = new StartDummy(this);
        startDummy.startIt();
     }
    
    @Override
    public void start(Stage stage) {
        
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("WelredorNet.fxml"));
        try {
            Scene scene = new Scene(fxmlLoader.load());           
            stage.setScene(scene);
        }
        catch (IOException ioe) {}
        WelredorNetController controller = fxmlLoader.getController();
        controller.proxyException = startDummy.proxyException;
        controller.startException = startDummy.startException;
        controller.showErrors();
        
        // With no error the stage is never shown, so the launcher opens no window of its own.
        if(controller.proxyException!=null || controller.startException!=null){
            stage.show();
        }

    }
    
    public static void main(String[] args) {
        // The preloader class must be set before launch so JavaFX starts it first.
        System.setProperty("javafx.preloader", LoadingDisplay.class.getName());
        launch(args);
    }
    
    /**
     * Sends a BEFORE_LOAD state notification to the preloader; also called for each downloaded
     * chunk.
     */
    void fireNotification() {
        notifyPreloader(new Preloader.StateChangeNotification(Preloader.StateChangeNotification.Type.BEFORE_LOAD, this));
    }

}
