package com.ec.frmw.bs.calc.logger.config;

import java.util.ArrayList;
import java.util.List;

/*
Available tags in the XML file (see calculationconfig.xml)
<variable-def/>
<objects/>
<input-variables/>
<output-variables/>
<calc-object/>
<equation/>
*/
public class Config 
{
    private List levels = null;
    
    public static final String FULL = "FULL";
    public static final String MEDIUM = "MEDIUM";
    public static final String NODETAIL = "NODETAIL";
 
    /**
     * Create a config object without any levels.
     * 
     * Only used for debugging purposes.
     * 
     * @return config object
     */
    public static Config getDebugConfig()
    {
        // With an empty level list every log* shortcut below returns false.
        return new Config(new ArrayList());
    }
    
    /**
     * Used to create a config object with the specified levels
     * 
     * @param levels
     * names of the levels to log; null is treated as an empty list
     */
    public Config(List levels)
    {
        // The list is kept as given, not copied, so later changes by the caller show up in the
        // shortcuts.
        this.levels = levels;
        if(this.levels == null)
            this.levels = new ArrayList();
    }
     
    
    // ------------------------------------------------
    // shortcuts
    // ------------------------------------------------
    
    public boolean logVarDefs()
    {
        // Each shortcut is true only if the level list holds this exact element name, as collected
        // by ConfigReader.buildLevels.
        return this.levels.contains(ConfigReader.VARDEF);
    }
 
    public boolean logObjects()
    {
        return this.levels.contains(ConfigReader.OBJECTS);
    }
    
    public boolean logInVariables()
    {
        return this.levels.contains(ConfigReader.INVARS);
    }
        
    public boolean logOutVariables()
    {
        return this.levels.contains(ConfigReader.OUTVARS);
    }
        
    public boolean logCalcObject()
    {
        return this.levels.contains(ConfigReader.CALCOBJ);
    }
        
    public boolean logEquation()
    {
        return this.levels.contains(ConfigReader.EQUATION);
    }
    
    
}
