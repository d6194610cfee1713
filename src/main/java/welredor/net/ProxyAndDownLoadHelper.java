/*
 * Keeps local program jars in step with a remote list. downLoadWelredorNetJars fetches
 * native.properties and compares its date entry with the local copy's; if the remote date is
 * newer, or if any listed jar is missing or fails its SHA-1 check, it downloads and verifies every
 * listed jar. Each .jar key is a file name whose value is the expected lower-case hex digest;
 * Welredor.jar lives in the working directory and other jars live under lib/. An IOException
 * installs a detected proxy and the whole sequence is retried once.
 */
package welredor.net;

import com.github.markusbernhardt.proxy.ProxySearch;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Properties;

public class ProxyAndDownLoadHelper {
    
    /**
     * Owning application, used only to send one preloader notification per chunk read in saveUrl.
     */
    WelredorNet dnet;
    
    /**
     * Base URL, overridable with the system property welredor.net.downloadUrl; paths such as
     * dist/lib/native.properties are appended directly, so it must end with a slash.
     */
    String downloadFromMachineUrl=System.getProperty("welredor.net.downloadUrl", "http://www.dietdownloads.example/");
    
    ProxyAndDownLoadHelper(WelredorNet application){
        dnet = application;
    }
       
    /**
     * Replaces the JVM-wide default ProxySelector with one built from OS, Java-property and
     * browser detection, so later URL connections in the process go through it.
     */
    public void fixProxy(){
        ProxySearch proxySearch = new ProxySearch();
        // Adds auto detection strategies
        proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
        proxySearch.addStrategy(ProxySearch.Strategy.JAVA);
        proxySearch.addStrategy(ProxySearch.Strategy.BROWSER);

        ProxySelector proxySelector = proxySearch.getProxySelector();
        ProxySelector.setDefault(proxySelector);
    }
    
    /**
     * Returns true when the jars must be downloaded. A missing or non-numeric date on either side
     * forces a download, and so does an older local date. Example: old 100 and new 200 gives true;
     * both 200 falls through to the file check, so a missing jar still gives true.
     */
    private boolean downLoadJarList() throws MalformedURLException, IOException, NoSuchAlgorithmException{
        Long oldDate = null;
        File nativeList = new File("native.properties");
        if(nativeList.exists()){
            Properties prop = new Properties();
            try (FileInputStream in = new FileInputStream("native.properties")) { prop.load(in); }
            try{
                oldDate = new Long(prop.getProperty("date"));
            }
            catch(Exception e){
                System.out.println(e);
                oldDate = null;
            }
        }
        
        // Overwrites the local list before the comparison, so every later step reads the server's
        // version.
        saveUrl("native.properties", downloadFromMachineUrl + "dist/lib/native.properties");
                
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream("native.properties")) { prop.load(in); }
        
        Long newDate = null;
        try{
            newDate = new Long(prop.getProperty("date"));
        }
        catch(Exception e){
            System.out.println(e);
            newDate = null;
        }
        
        if(oldDate==null){
            return true;
        }
        
        if(newDate==null){
            return true;
        }
        
        if(oldDate<newDate){
            return true;
        }
        
        if(checkIfAllFilesExistsAndHasOkChecksum()){
            return false;
        }
        else{
            return true;
        }
    }
            
    /**
     * Returns false if any .jar key names a file that is absent or whose SHA-1 differs from the
     * listed value, or if reading the list or a file throws; keys without .jar, such as date, are
     * ignored.
     */
    private boolean checkIfAllFilesExistsAndHasOkChecksum(){
    
        boolean exists=true;
        
        try{
            Properties prop = new Properties();
            try (FileInputStream in = new FileInputStream("native.properties")) { prop.load(in); }

            Iterator iter = prop.keySet().iterator();
            while(iter.hasNext()) {
                String key = (String) iter.next();
                if(key.contains(".jar")){
                  if(key.equals("Welredor.jar")){
                      File f = new File(key);
                      if(!f.exists()){
                          exists=false;
                      }
                      else{
                          boolean ok = isCheckSumOK(f, prop.getProperty(key));
                          if(!ok){
                              exists=false;
                          }
                      }
                  }
                  else if(key.contains(".jar")){
                      File f = new File("lib/"+key);
                      if(!f.exists()){
                          exists=false;
                      }
                      else{
                          boolean ok = isCheckSumOK(f, prop.getProperty(key));
                          if(!ok){
                              exists=false;
                          }
                      }
                      
                  }
                }
            }
        }
        catch(Exception e){
            System.out.println(e);
            exists=false;
        }
        
        System.out.println("asdf " + exists);
        return exists;
    }

    /**
     * Hashes the file in 1024-byte reads and compares the lower-case hex digest (40 characters for
     * SHA-1) with sum; a null sum gives false.
     */
    private boolean isCheckSumOK(File datafile, String sum) throws NoSuchAlgorithmException, FileNotFoundException, IOException{
      
        MessageDigest md = MessageDigest.getInstance("SHA1");
        try (FileInputStream fis = new FileInputStream(datafile)) {
            byte[] dataBytes = new byte[1024];
            int nread = 0; 
            while ((nread = fis.read(dataBytes)) != -1) {
              md.update(dataBytes, 0, nread);
            };
        }
        
        byte[] mdbytes = md.digest();
        
        StringBuffer sb = new StringBuffer("");
        for (int i = 0; i < mdbytes.length; i++) {
            // Masking with 0xff maps negative bytes to 0..255, and adding 0x100 forces three hex
            // digits so leading zeros survive: byte 0x0a gives 10+256=266, "10a", and substring(1)
            // leaves "0a".
            sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        
        if(sb.toString().equals(sum)){
            return true;
        }
        else{
            return false;
        }
        
    }
    
    /**
     * Downloads each .jar listed in native.properties and verifies it. A failed checksum triggers
     * one more download, and a second failure throws IOException naming the key.
     */
    private void downLoadWelredorNetJarsHelper() throws MalformedURLException, IOException, NoSuchAlgorithmException{
        File dir = new File("lib");
        // The result is ignored; mkdir returns false when lib already exists, and the loop then
        // writes into the existing directory.
        dir.mkdir();
      
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream("native.properties")) { prop.load(in); }

        Iterator iter = prop.keySet().iterator();
        while(iter.hasNext()) {
            String key = (String) iter.next();
            
            if(key.contains(".jar")){
                if(key.equals("Welredor.jar")){
                    saveUrl(key, downloadFromMachineUrl + "dist/" + key);
                    boolean ok = isCheckSumOK(new File(key), prop.getProperty(key));
                    if(!ok){
                      saveUrl(key, downloadFromMachineUrl + "dist/" + key);   
                      if(!isCheckSumOK(new File(key), prop.getProperty(key))){
                          throw new IOException("Wrong checksum: " + key);
                      }
                    }
                }
                else{
                    saveUrl("lib/"+key, downloadFromMachineUrl + "dist/lib/" + key);
                    boolean ok = isCheckSumOK(new File("lib/"+key), prop.getProperty(key));
                    if(!ok){
                      saveUrl("lib/"+key, downloadFromMachineUrl + "dist/lib/" + key);   
                      if(!isCheckSumOK(new File("lib/"+key), prop.getProperty(key))){
                          throw new IOException("Wrong checksum: " + key);
                      }
                    }
                }
            }
        }
    }

    /**
     * The first try uses the current proxy setup; an IOException there installs a detected proxy
     * and repeats the list check and download once. A second IOException is thrown as a
     * MyException that carries the stack trace of the first failure.
     */
    public void downLoadWelredorNetJars() throws MyException{
        boolean downloadProgram=false;
        
        try{
            downloadProgram = downLoadJarList();
            if(downloadProgram){
                downLoadWelredorNetJarsHelper();
            }
        }
        catch(NoSuchAlgorithmException | MalformedURLException e){
            
        }
        catch(IOException ex){
            try{
                this.fixProxy();
                downloadProgram = downLoadJarList();
                if(downloadProgram){
                    downLoadWelredorNetJarsHelper();
                }
            }
            catch(NoSuchAlgorithmException | MalformedURLException e){
                
            }
            catch(IOException secondEx){
                MyException mex  = new MyException();
                mex.setStackTrace(ex.getStackTrace());
                throw mex;
            }
        }
    }


    /**
     * Streams urlString into filename, overwriting it, in reads of up to 1024 bytes, and fires one
     * preloader notification per read before writing; both streams are closed in finally even when
     * the copy throws.
     */
    public void saveUrl(String filename, String urlString) throws MalformedURLException, IOException {
        BufferedInputStream in = null;
        FileOutputStream fout = null;
        try {
            in = new BufferedInputStream(new URL(urlString).openStream());
            fout = new FileOutputStream(filename);

            final byte data[] = new byte[1024];
            int count;
            while ((count = in.read(data, 0, 1024)) != -1) {
                dnet.fireNotification();
                fout.write(data, 0, count);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (fout != null) {
                fout.flush();
                fout.close();
            }
        }
    }
    
    
}
