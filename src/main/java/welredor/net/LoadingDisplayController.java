/*
 * Empty FXML controller whose initialize hook does nothing, so its view needs no setup.
 */
package welredor.net;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

public class LoadingDisplayController implements Initializable {
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
    }
}
