/*
 * Runs the launch on the calling thread in two steps: the download helper brings the jars up to
 * date, then Welredor.jar is loaded in its own class loader and its main method runs on a new
 * thread that is joined. Failures are not thrown but stored in proxyException (download) or
 * startException (load or run) for the caller to read afterwards.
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

public class StartDummy{
    
    /**
     * Set when the download fails; startProgram is then skipped.
     */
    MyException proxyException = null;
    MyException startException = null;
    WelredorNet dnet = null;
    
    StartDummy(WelredorNet app){
        dnet = app;
    }
    
    public void startIt(){
        boolean go=true;
        try{
            downLoadProgramFiles();
        }
        catch(MyException ex){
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
            try (FileInputStream in = new FileInputStream("welredorType.properties")) { prop.load(in); }
            // Only the first key the enumeration yields is copied into system properties, before
            // the jar loads; a missing file is skipped.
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
            // A null parent keeps the launcher's own classes out of the program's lookup, which
            // goes to the bootstrap loader and then the jar.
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
           public void run() {
               try {
                   // main is static, so the receiver is ignored; exceptions thrown inside main
                   // arrive wrapped in InvocationTargetException, hence the cause's trace is kept.
                   mainMethod.invoke(mainClass, new Object[] { new String[] { "Param1", "Param2" } }) ;
               } 
               catch (Throwable e) {
                   MyException mex  = new MyException();
                   mex.setStackTrace((e.getCause() != null ? e.getCause() : e).getStackTrace());
                   startException = mex;
               }
           }
        });
        
        thread.setContextClassLoader( loader );
        thread.start(); 
        
        try {
            // Blocks until main returns, so startIt and the caller's init wait for the whole
            // program run; the join also makes startException written by that thread visible here.
            thread.join();
        } 
        catch (InterruptedException ex) {
            MyException mex  = new MyException();
            mex.setStackTrace(ex.getStackTrace());
        }
        
    }

    private void downLoadProgramFiles() throws MyException{
        ProxyAndDownLoadHelper helper = new ProxyAndDownLoadHelper(dnet);
        helper.downLoadWelredorNetJars();    
    }
}
