package com.ec.frmw.bs.calc.logger.config;

import com.ec.eccore.util.JmxHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ConfigReader 
{
    private static Logger systemLog = Logger.getLogger(ConfigReader.class);
    public static final String VARDEF = "variable-def";
    public static final String OBJECTS = "objects";
    public static final String INVARS = "input-variables";
    public static final String OUTVARS = "output-variables"; 
    public static final String CALCOBJ = "calc-object";
    public static final String EQUATION = "equation";
     
    public Config getConfiguration(String logLevel) throws ConfigException
    {
        Document document = null;
        File configFile = null;
        InputStream is = null;

        try
        {            
            configFile = ConfigReader.getConfigFile();           

            is = new FileInputStream(configFile);
            SAXReader reader = new SAXReader();
            // do not resolve external entities or DTDs
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Without this feature a DOCTYPE could still make the parser load an external DTD.
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            document = reader.read(is);
        }
        catch(FileNotFoundException e)
        {
            throw new ConfigException("Error reading calculationconfig.xml", e);
        }
        catch(SAXException e)
        {
            throw new ConfigException("Error configuring the xml parser for calculationconfig.xml", e);
        }
        catch(DocumentException e)
        {
            throw new ConfigException("Error reading calculationconfig.xml as xml", e);
        }
        finally
        {
            if(is != null)
            {
                try
                {
                    is.close();
                }
                catch(IOException e)
                {
                    systemLog.warn("Error closing calculationconfig.xml", e);
                }
            }
        }
        
        
        // document is non-null here, since every read failure has already thrown.
        return getConfiguration(document, logLevel);
    }
    
    public Config getConfiguration(Document settings, String logLevel) throws ConfigException
    {
        // The levels are validated before a Config is built, so a rejected combination never
        // yields a Config.
        List levels = buildLevels(settings, logLevel);
        
        // checks if the configuration is allowed and raises ConfigException if not
        checkConfig(levels, logLevel);
        
        if(systemLog.isDebugEnabled())
            systemLog.debug("All levels found in the configuration xml: " + levels);
        
        return new Config(levels);
    }
    
    /** 
     * Finds the calculationconfig.xml file in the server config directory.
     * 
     * Will throw ConfigException if the server config directory couldn't be determined.
     */
    private static File getConfigFile() throws ConfigException
    {
        File configFile = null;
        // Jboss 3.2.x
        try
        {
            // Any exception here is wrapped in a ConfigException. That includes a failed JMX
            // lookup, a null URL, or a non-file URL that new File(URI) rejects.
            URL serverConfigURL = (URL) JmxHelper.getAttribute("jboss.system:type=ServerConfig", "ServerConfigURL");
            File configDir = new File(serverConfigURL.toURI());
            // Existence is not checked here; a missing file surfaces later as
            // FileNotFoundException in getConfiguration.
            configFile = new File(configDir, "calculationconfig.xml");

            if(systemLog.isDebugEnabled())
                systemLog.debug("calculationconfig.xml from Jboss-3.2.x: [" + configFile.getPath() + "]");

        }
        catch (Exception e) 
        {
            throw new ConfigException("Error reading calculationconfig.xml", e);
        }
        
        if(systemLog.isDebugEnabled())
            systemLog.debug("Using [" + configFile.getPath() + "] as the calculationconfig.xml file.");
        
        return configFile;
    }
    
    // ---------------------------------------
    // xml handling methods
    // ---------------------------------------
    /** Returns a list of String objects
     *
     * The strings should be the names of the levels found in the xml file.
     */
    private ArrayList buildLevels(Document doc, String logLevel) throws ConfigException
    {
        ArrayList levels = new ArrayList();
        
        try 
        {
            Element root = doc.getRootElement();
            // Element names compare case-sensitively against the lower-cased logLevel, so "FULL"
            // matches <full> but never <FULL>. A null logLevel throws NullPointerException, which
            // is wrapped below.
            Element child, level;

           
            // Find the first child element of root named after the log level (lower case).
            for ( Iterator i = root.elementIterator(); i.hasNext(); ) 
            {
                child = (Element) i.next();

                // we need it to be the correct log level
                if(!child.getName().equals(logLevel.toLowerCase()))
                    continue;
                
                for(Iterator it = child.elementIterator(); it.hasNext();)
                {
                    level = (Element) it.next();
                    // Only element names are collected; attributes and text are ignored, and
                    // duplicates are kept in document order.
                    levels.add(level.getName());
                }
                // Only the first matching child counts; later siblings with the same name are
                // ignored. With no match the list stays empty.
                break;
            }            
        }
        catch(Exception e)
        {
            throw new ConfigException("Problem reading xml elements from calculationconfig.xml", e);
        }

        return levels;
    }
    
    /**
     * Will check if it is possible to show the needed information with the 
     * levels that is defined in the xml file.
     * 
     * If some of it won't work, an exception will be raised. 
     */
    private void checkConfig(List levels, String logLevel) throws ConfigException
    {
        // checks if we can get the equation as a result of the log configuration
        if(levels.contains(EQUATION) && levels.contains(CALCOBJ))
            throw new ConfigException("Not allowed to have both " + EQUATION + " and " + CALCOBJ + " on the same level (" + logLevel + ")");
    }
}
