package de.dfki.inquisitor.resources;

import de.dfki.inquisitor.file.FileUtilz;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.LoggerFactory;

public class ResourceUtilz
{
  public static class TestBean
  {
    public TestBean3 method1(int intParam, String strPParam, TestBean2 beanParam)
         {
           return new TestBean3();
         }
  }
  
  /**
   * if something is accessed via a beans property editor
   */
  public static class TestBean2
  {
    public int bla = 2;
    public String blubb = "";
  }
  
  /**
   * return type something is accessed via a beans property editor
   */
  public static class TestBean3
  {
    public int bla3 = 2;
    public String blubb3 = "";
  }

  /**
   * Copies a classpath resource, either one file or a whole directory tree, from the file system
   * or from a jar into strTargetDir. With bOverwrite false, target files that already exist are
   * kept. Protocols other than file and jar are rejected.
   */
  public static void copyResources2Disk(
          String strResourcePath, 
          String strTargetDir,
          boolean bOverwrite)
          throws Exception
  {
    String strOverwrite = "";
    
    if(bOverwrite) strOverwrite = "and overwrite ";
    // The message is logged only when the target directory does not exist yet, i.e. on the first
    // copy.
    if(!new File(strTargetDir).exists())
    LoggerFactory.getLogger(ResourceUtilz.class.getName()).info(">>> Will initially copy "
            +strOverwrite
            +"resources (default configurations, etc) to "+strTargetDir+"<<<");
    
    ClassLoader classLoader  = getAvailableClassLoader();
            
    // Class loader resource names are relative, so a leading "/" is stripped; "/config/x" is
    // looked up as "config/x".
    if(strResourcePath.startsWith("/")) strResourcePath = strResourcePath.substring(1);
    URL dirURL = classLoader.getResource(strResourcePath);

    if(dirURL == null)
    {
      //it didn't work
      throw new Exception(
              "The URL for the resource path '"+strResourcePath+"' was null. "
              + "The current (Tomcat/Jetty?) classloader didn't get the resource. "
              + "Thus, copying the resources was not possible.");
    }
     
    
    
    
    if (dirURL.getProtocol().equals("file")) {
      /* A file path: easy enough */
      File fileInResourcePath = new File(dirURL.toURI());
      
      // A single file lands directly in the target directory under its own name.
      if(fileInResourcePath.isFile())
      {
        if(bOverwrite || !new File(strTargetDir, fileInResourcePath.getName()).exists())
          FileUtils.copyFileToDirectory(fileInResourcePath, //src
                  new File(strTargetDir));//target
      }
      else
      if(fileInResourcePath.isDirectory())
      {
        ArrayList<File> alAllDirsAndFiles = FileUtilz.getAllDirsAndFiles(fileInResourcePath);
        
        for (File subFile : alAllDirsAndFiles) {
          
          
          // Maps the source path onto the target by replacing the resource root with the target
          // dir, e.g. /x/res/config/a.txt with root /x/res/config and target /out gives
          // /out/a.txt.
          String strNewPath = subFile.getPath().replaceFirst(Pattern.quote(fileInResourcePath.getPath()), Matcher.quoteReplacement(strTargetDir));
          
          File newFile = new File(strNewPath);
          
          
          if(subFile.isDirectory())
          {
            newFile.mkdirs();//create the dirs
          }
          else
          {
            
            // Parents are created per file, so the copy works whatever order the listing returns
            // dirs and files in.
            newFile.getParentFile().mkdirs();//create the possibly non-existing dirs
            
            if(!bOverwrite && newFile.exists())//file exists
            {
              //do nothing
            }
            else
              FileUtils.copyFileToDirectory(subFile, //src file
                                            newFile.getParentFile());//target dir
          }
        }
      }
    }
    
    
    
    // The path of a jar URL looks like "file:/p/app.jar!/config/x"; cutting at "!" and stripping
    // "file:" leaves "/p/app.jar".
    if (dirURL.getProtocol().equals("jar")) {
      /* A JAR path */
      //strip out only the JAR file
      String strJarPath = dirURL.getPath().substring(0, dirURL.getPath().indexOf("!"));
      
      if(strJarPath.startsWith("file:"))
        strJarPath = strJarPath.substring(5);
      else
      if(strJarPath.startsWith("jar:"))
        strJarPath = strJarPath.substring(4);
      
      
      String strTmpJarPath = null;
      //download jar to disk
      if(strJarPath.startsWith("http://"))
      {
        strTmpJarPath = File.createTempFile("tmpJarDeleteMeIfYouSeeMe", null).getAbsolutePath();
        FileUtilz.inputStream2File(new URL(strJarPath).openStream(), strTmpJarPath);
        strJarPath = strTmpJarPath;
      }
       
      // URL paths are percent-encoded; decoding turns "%20" back into a space before opening the
      // file.
      JarFile jar = new JarFile(URLDecoder.decode(strJarPath, "UTF-8")); //avoid spaces: %20
      
      
      Enumeration<JarEntry> allJarEntries = jar.entries(); //gives ALL entries in jar

      
      //opt a little bit
      String strResourcePathNoLeadingSlash = strResourcePath;
      if(strResourcePath.startsWith("/")) strResourcePathNoLeadingSlash = strResourcePath.substring(1);

      while(allJarEntries.hasMoreElements()) {
        String strJarEntryName = allJarEntries.nextElement().getName();



        //File (or directory) with old name
        int indexOfPath = strJarEntryName.indexOf(strResourcePathNoLeadingSlash);
        int indexAfterPath = indexOfPath + strResourcePathNoLeadingSlash.length();
        // Accepts entries whose name starts with the resource path at offset 0 or 1, so both
        // "config/a" and "/config/a" match "config". The path must end at a "/" or at the end of
        // the name, so "config2/a" does not match "config".
        if((indexOfPath==0 || indexOfPath == 1)//its possible that the entries are different, e.g., starting with "/"
                && (indexAfterPath == strJarEntryName.length() || strJarEntryName.startsWith("/", indexAfterPath) || strResourcePathNoLeadingSlash.endsWith("/")))
        {
          // Gives the name relative to the resource path: "config/props/a.properties" with
          // "config" yields "/props/a.properties", and the slash is removed next.
          String strEntryWithoutPrefix = strJarEntryName.replaceFirst(Pattern.quote(strResourcePathNoLeadingSlash),"");
          if(strEntryWithoutPrefix.startsWith("/")) strEntryWithoutPrefix = strEntryWithoutPrefix.substring(1);
          
          // Jar directory entries are the ones whose names end with "/".
          if(strJarEntryName.endsWith("/")) //its a dir
          {
            new File(strTargetDir+"/"+strEntryWithoutPrefix).mkdirs();
          }
          else
          {
            String strNewFilePath = strTargetDir+"/"+strEntryWithoutPrefix;

            //in this case, we are copying a file, e.g., config/properties/bigdata.properties
            // and we consider the source path to a directory, e.g., "/config/properties/"
            //or "/config/properties"
            if(strEntryWithoutPrefix.length()==0)
            {
              // An empty relative name means the resource path was the file itself, so its file
              // name is appended: "config/props/a.properties" gives target + "/a.properties".
              int iLastIndexOfSlash = strResourcePath.lastIndexOf("/");

              if(iLastIndexOfSlash!=-1)
                  strNewFilePath += strResourcePath.substring(iLastIndexOfSlash);
              else
                  strNewFilePath += strResourcePath;
            }

            if(!bOverwrite && new File(strNewFilePath).exists())
            {
              //do nothing
            }
            else
            {
                // The content is read through the class loader by entry name, not from the opened
                // JarFile.
                InputStream jarEntryStream = classLoader.getResourceAsStream(strJarEntryName);
                new File(strNewFilePath).getParentFile().mkdirs();//create non-existing dirs
                FileUtilz.inputStream2File(jarEntryStream, strNewFilePath);
            }
          }
        }
      }
      // The jar is closed before its temp copy is deleted.
      jar.close();
      
      
      //remove temporary file
      if(strTmpJarPath!=null)
      {
        // If deleting the downloaded temp jar fails, deletion is deferred to JVM exit.
        try {
          if(!new File(strTmpJarPath).delete()) new File(strTmpJarPath).deleteOnExit();
        } catch (Exception e) {
          try {
            new File(strTmpJarPath).deleteOnExit();
          } catch (Exception e2) {
            LoggerFactory.getLogger(ResourceUtilz.class.getName()).debug("Error",e2);
          }
          
        }
      }
    }
    
    
    // Checked after both branches, so only URLs that neither branch handled reach this.
    if(!dirURL.getProtocol().equals("jar") && !dirURL.getProtocol().equals("file"))
      throw new UnsupportedOperationException("Cannot list and copy files for URL "+dirURL);
  }
  
  
  /**
   * java.lang.Class is loaded by the bootstrap loader, which is reported as null, so in practice
   * this falls back to the loader of ResourceUtilz.
   */
  public static ClassLoader getAvailableClassLoader()
  {
            ClassLoader classLoader  = Class.class.getClassLoader();
            
            if(classLoader==null)
              classLoader  = ResourceUtilz.class.getClassLoader();
            
            if(classLoader==null)
              classLoader  = new ResourceUtilz().getClass().getClassLoader();
            
            return classLoader;
  }
  
  /**
   *  convenience function that reads in a resource that is contained either in a jar 
   *  or/and in a filesystem
   * @param strResourcePath
   * @throws Exception 
   */
  public static String getResourceAsString(String strResourcePath)
          throws Exception
  {
    try (InputStream isStream = getResource(strResourcePath))
    {
      return new String(isStream.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
  
  /**
   * 
   * @param strResourcePath  Path of the resources, e.g., /resources/config/config.properties, or resources/config
   * @return The inputstream
   * @throws Exception 
   */
  public static InputStream getResource(
          String strResourcePath)
          throws Exception
  {
            
            
    ClassLoader classLoader  = getAvailableClassLoader();
            
    if(strResourcePath.startsWith("/")) strResourcePath = strResourcePath.substring(1);
    URL dirURL = classLoader.getResource(strResourcePath);

    if(dirURL == null)
    {
      //it didn't work
      throw new Exception(
              "the URL for the resource path '"+strResourcePath+"' was null.");
    }
    
    
    
    //the following should give in the ideal case the resource for the entry /config/properties/bigdata.jnl
    // its impossible to get the resources for /config/properties/ in the case when it is contained in the jar
    //in the case of /config/properties/bigdata.jnl, we get that the one that is given in the jar, and not
    //from the file system
    
    
    if (dirURL.getProtocol().equals("file")) {
      /* A file path: easy enough, means, we can find the resource in the filesystem */
      File fileInResourcePath = new File(dirURL.toURI());
      
      //if /config/properties/bigdata.jnl is filesystem
      if(fileInResourcePath.isFile())
      {
        return new FileInputStream(fileInResourcePath);
      }
    }
    
    
    
    if (dirURL.getProtocol().equals("jar")) {
      /* A JAR path */
      //strip out only the JAR file
      String strJarPath = dirURL.getPath().substring(0, dirURL.getPath().indexOf("!"));
      
      if(strJarPath.startsWith("file:"))
        strJarPath = strJarPath.substring(5);
      else
      if(strJarPath.startsWith("jar:"))
        strJarPath = strJarPath.substring(4);
      
      
      String strTmpJarPath = null;
      //download jar to disk
      if(strJarPath.startsWith("http://"))
      {
        strTmpJarPath = File.createTempFile("tmpJarDeleteMeIfYouSeeMe", null).getAbsolutePath();
        FileUtilz.inputStream2File(new URL(strJarPath).openStream(), strTmpJarPath);
        strJarPath = strTmpJarPath;
      }
       
      JarFile jar = new JarFile(URLDecoder.decode(strJarPath, "UTF-8")); //avoid spaces: %20
      
      
      Enumeration<JarEntry> allJarEntries = jar.entries(); //gives ALL entries in jar

      
      //opt a little bit
      String strResourcePathNoLeadingSlash = strResourcePath;
      if(strResourcePath.startsWith("/")) strResourcePathNoLeadingSlash = strResourcePath.substring(1);

      while(allJarEntries.hasMoreElements()) {
        String strJarEntryName = allJarEntries.nextElement().getName();
        
        //File (or directory) with old name
        if(strJarEntryName.endsWith("/")) continue; //skip folder entries
        
        int indexOfPath = strJarEntryName.indexOf(strResourcePathNoLeadingSlash);
        if(indexOfPath==0 || indexOfPath == 1)//its possible that the entries are different, e.g., starting with "/"
        {
          String strEntryWithoutPrefix = strJarEntryName.replaceFirst(Pattern.quote(strResourcePathNoLeadingSlash),"");
          if(strEntryWithoutPrefix.startsWith("/")) strEntryWithoutPrefix = strEntryWithoutPrefix.substring(1);
          
          
          // Only an exact match with an empty relative name counts, so a directory path such as
          // "config/properties/" never returns a stream from a jar.
          if(strEntryWithoutPrefix.length()==0)//we can only consider the source path /config/properties/bigdata.jnl 
            // but not /config/properties/
          {
            // The stream comes from the class loader, not from this JarFile, so the JarFile is
            // closed and its temporary copy deleted before returning it.
            InputStream jarEntryStream = classLoader.getResourceAsStream(strJarEntryName);
            jar.close();
            if(strTmpJarPath!=null && !new File(strTmpJarPath).delete()) new File(strTmpJarPath).deleteOnExit();
            return jarEntryStream;
          }
        }
      }
      jar.close();
      
      
      //remove temporary file
      if(strTmpJarPath!=null)
      {
        try {
          if(!new File(strTmpJarPath).delete()) new File(strTmpJarPath).deleteOnExit();
        } catch (Exception e) {
          try {
            new File(strTmpJarPath).deleteOnExit();
          } catch (Exception e2) {
            LoggerFactory.getLogger(ResourceUtilz.class.getName()).debug("Error",e2);
          }
          
        }
      }
    }
    
    
    if(!dirURL.getProtocol().equals("jar") && !dirURL.getProtocol().equals("file"))
      throw new UnsupportedOperationException("Cannot list and copy files for URL "+dirURL);
    
    // Reached for a file-system directory or when no jar entry matched.
    return null;
  }
  
  public static void main(String[] args)
  {
    System.out.println("Huhuuu");
  }
  
  /**
   * Everything under "java.lang" counts, plus the primitive names listed below. Any other name
   * returns false.
   */
  private static boolean isBasicJavaType(String strCanonicalClassName)
  {
    if(strCanonicalClassName.startsWith("java.lang"))
      return true;
    
    if(strCanonicalClassName.equals("int"))
      return true;
    
    if(strCanonicalClassName.equals("long"))
      return true;
    
    if(strCanonicalClassName.equals("float"))
      return true;
    
    if(strCanonicalClassName.equals("double"))
      return true;
    
    if(strCanonicalClassName.equals("boolean"))
      return true;
    
    if(strCanonicalClassName.equals("void"))
      return true;
    
    if(strCanonicalClassName.equals("short"))
      return true;
    
    return false;
  }
}
