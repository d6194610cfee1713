/*
 * Controller for the error window. The application hands it the two recorded exceptions and calls
 * showErrors, which writes a stack trace into errorMessage; for a download failure it also reveals
 * the exit button and puts a help text into message. It also holds a copy of the launch logic
 * whose download step returns at once, so its start routine goes straight to loading Welredor.jar
 * and running its main on a joined thread.
 */
package welredor.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;

public class WelredorNetController implements Initializable {

   @FXML
    private Button proxyErrorButton;
   
    @FXML
    private TextArea errorMessage;
   
    @FXML
    private Node rootNode;
   
    @FXML
    private TextArea message;
    
    @FXML
    private void handleProxyErrorButtonAction(ActionEvent event) {
        // Ends the JVM with exit status -1.
        System.exit(-1);
    }
    
    /**
     * Assigned by the application before showErrors; null means no failure of that kind.
     */
    public MyException proxyException=null;
    public MyException startException=null;
    
    /**
     * Each stack frame becomes one line, e.g. two frames give "f1\nf2\n". When both exceptions are
     * set, the download trace replaces the start trace in errorMessage because it is written
     * second.
     */
    public void showErrors(){
        if(startException!=null){
            String st="";
            StackTraceElement[] elems = startException.getStackTrace(); 
            for(int i=0; i<elems.length; i++){
                StackTraceElement elem = elems[i];
                st = st + elem.toString() + "\n";
            }
            errorMessage.setText(st);
        }
        if(proxyException!=null){
            proxyErrorButton.setVisible(true);
            
            String st="";
            StackTraceElement[] elems = proxyException.getStackTrace();
            
            for(int i=0; i<elems.length; i++){
                StackTraceElement elem = elems[i];
                st = st + elem.toString() + "\n";
            }
            errorMessage.setText(st);
            
            File file = new File("Welredor.jar");
            String lf =  System.getProperty("line.separator");
            // If Welredor.jar is present in the working directory, the text for an unreachable
            // server is shown; otherwise the text about the network setup is shown.
            if(file.exists()){
                 String text = "Welredor Net can not connect to the server."+lf+
                         "Check if you can reach web pages whith your browser (Internet Explorer, Safari, Chrome, Firefox etc)."+lf+lf+
                         "If you can reach webpages whith your browser then the Welredor Net server are down. "+
                         "Please try to start the program later and check http://www.foodfacts.example for status messages."+lf+lf+
                         "If You have any questions, please give me a call or drop me an email!"+lf+
                         "Mail: support@foodfacts.example"+lf+
                         "Phone: +46(0)700 000 000"+lf+"Regards,"+lf+
                         "Anna Berg";
                 message.setText(text);
                 message.setEditable(false);
            }
            else{
                 String text = "Welredor Net can not connect to the server."+lf+
                         "Check if you can reach web pages whith your browser (Internet Explorer, Safari, Chrome, Firefox etc)."+lf+lf+
                         "If you can reach webpages whith your browser then you have to start Welredor Net " +
                         "in an alternative way. This is because the program can not find a way through the network setup. " +
                         "You can read about this problem on Food Facts Software's web page at http://www.foodfacts.example."+lf+lf+
                         "If You have any questions, please give me a call or drop me an email!"+lf+
                         "Mail: support@foodfacts.example"+lf+
                         "Phone: +46(0)700 000 000"+lf+"Regards,"+lf+
                         "Anna Berg";

                 message.setText(text);
                 message.setEditable(false);
            }
        }
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {}
  
    /**
     * Same flow as the launcher's: a MyException from the download reveals the exit button and
     * skips the start, and any other failure is stored in startException.
     */
    private void startIt(){
        boolean go=true;
        try{
            downLoadProgramFiles();
        }
        catch(MyException ex){
            proxyErrorButton.setVisible(true);
            proxyException = ex;
            go = false;
        }
        if(go){
            try{
                startProgram();
            }
            catch(Exception ex){
                MyException mex  = new MyException();
                mex.setStackTrace(ex.getStackTrace());
                startException = mex;
            }
        }
    }
  
    private  void startProgram() throws MyException{ 
        final Method mainMethod;
        final Class<?> mainClass;
        ClassLoader loader;
        
        Properties prop = new Properties();
        try {
            // Copies only the first key from welredorType.properties into system properties; a
            // missing or unreadable file is ignored.
            try (FileInputStream in = new FileInputStream("welredorType.properties")) { prop.load(in); }
            Enumeration e = prop.keys();
            if(e.hasMoreElements()){
                String key = (String) e.nextElement();
                String value = prop.getProperty(key);
                System.setProperty(key, value);
            }

        } catch (FileNotFoundException ex) {
            
        } catch (IOException ex) {
            
        }
        
        try{
            File file = new File("Welredor.jar");
            // Null parent: the jar's classes resolve against the bootstrap loader and the jar
            // only, not the launcher's classpath.
            loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, null);
            mainClass = loader.loadClass("welredor.Welredor");
            mainMethod = mainClass.getMethod("main", new Class[] { String[].class });
            
        }  
        catch(Exception ex){
            MyException mex  = new MyException();
            mex.setStackTrace(ex.getStackTrace());
            throw mex;
        } 
        
        Thread thread = new Thread(new Runnable(){
            @Override
             public void run() {
                 try {
                     mainMethod.invoke(mainClass, new Object[] { new String[] { "Param1", "Param2" } }) ;
                 } 
                 catch (Throwable e) {
                     MyException mex  = new MyException();
                     // invoke wraps exceptions thrown by main, so the cause's trace is stored when
                     // present.
                     mex.setStackTrace((e.getCause() != null ? e.getCause() : e).getStackTrace());
                     startException = mex;
                 }
             }
        });
        
        // Code in the program that loads classes or resources through the context class loader
        // finds them in Welredor.jar.
        thread.setContextClassLoader( loader );
        thread.start(); 
        
        try {
            // Waits for main to return; the join makes startException set by the worker visible
            // afterwards.
            thread.join();
        } 
        catch (InterruptedException ex) {
            MyException mex  = new MyException();
            mex.setStackTrace(ex.getStackTrace());
        }
        
    }
    
    /**
     * Returns at once, so startIt never records a download failure here.
     */
    private void downLoadProgramFiles() throws MyException{
        return;
    }

}
