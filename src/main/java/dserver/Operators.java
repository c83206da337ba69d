/*
 * Chooses a gate script for a message, either by operator name or by the operator prefix of a
 * phone number. initialize reads two properties files from the gates directory. The operators file
 * maps each operator name to its script. The prefixes file gives each name a country code under
 * "<name>_CountryCode" and semicolon-separated prefixes under "<name>_Prefixes". loadOperators
 * must run before loadPrefixes, which builds one OpRecord per name already collected. Lookups scan
 * the records in HashMap key order, which is unspecified, and return "" when nothing matches.
 */
package dserver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.PatternSyntaxException;

public class Operators {
    
    private static HashMap operatorNames;
    private static ArrayList items;
    private static double operatorsVersion, prefixesVersion;
    
    private static class OpRecord {
        
        public String name;
        public String countryCode;
        public String script;
        public String[] prefixes;
        
        public OpRecord(String name, String script, String countryCode, String prefixes) {
            this.name = name;
            this.script = script;
            this.countryCode = countryCode;
            try {
                // E.g. "601;602" gives two prefixes; a missing _Prefixes entry gives the single
                // prefix "".
                this.prefixes = prefixes.split(";");
            } catch (PatternSyntaxException ex) {
                Logger.addLog(ex);
            }
        }
        
        public String getPrefix(int i) {
            if ((i > -1) && (i < prefixes.length))
                return prefixes[i];
            else
                return "";
        }
        
        /**
         * Uses exact string comparison, so "60" does not match a stored "601".
         */
        public boolean isMyPrefix(String prefix) {
            for (int i = 0; i < prefixes.length; i++) {
                if (prefix.equals(prefixes[i]))
                    return true;
            }
            return false;
        }
        
        public int prefixesCount() {
            return prefixes.length;
        }
    }
    
    public static double getOperatorsVersion() {
        return operatorsVersion;
    }
    
    public static double getPrefixesVersion() {
        return prefixesVersion;
    }
    
    /**
     * Names are compared ignoring case; initialize must have run first, because items is null
     * before that.
     */
    public static String getScript(String operator) {
        for (int i = 0; i < items.size(); i++) {
            OpRecord op = (OpRecord)items.get(i);
            if (op.name.equalsIgnoreCase(operator))
                return op.script;
        }
        return "";
    }
    
    /**
     * For each operator, Phone.getPrefix returns the first of that operator's prefixes found right
     * after the state code, or "". An operator whose prefix list is [""] therefore matches any
     * number, because "" is found at every position.
     */
    public static String getScriptByPhone(String phone) {
        for (int i = 0; i < items.size(); i++) {
            OpRecord op = (OpRecord)items.get(i);
            Phone tel = new Phone(phone, op.prefixes);
            if (op.isMyPrefix(tel.getPrefix()))
                return op.script;
        }
        return "";
    }
    
    /**
     * Both lists are reset first, so a failed load leaves no operators and every lookup returns
     * "".
     */
    public static boolean initialize() {
        Properties propOperators, propPrefixes;
        
        operatorNames = new HashMap();
        items = new ArrayList();
        try {
            propOperators = IniValues.loadIniFile( Setup.appDir +
                    Constants.GATES_DIR + Setup.dirSeparator + Setup.OPERATORS_FILENAME);
            
            propPrefixes = IniValues.loadIniFile( Setup.appDir +
                    Constants.GATES_DIR + Setup.dirSeparator + Setup.PREFIXES_FILENAME);
        } catch (FileNotFoundException ex) {
            Logger.addLog(ex);
            return false;
        } catch (IOException ex) {
            Logger.addLog(ex);
            return false;
        }
        
        loadOperators(propOperators);
        loadPrefixes(propPrefixes);
        
        return true;
    }
    
    private static void loadOperators(Properties prop) {
        Enumeration e = prop.propertyNames();
        while (e.hasMoreElements()) {
            String name = (String)e.nextElement();
            // The version key, in any letter case, is parsed instead of being taken as an
            // operator; an unparsable value gives 1.0.
            if (name.equalsIgnoreCase("version")) {
                String value = prop.getProperty(name, "1.0");
                try {
                    operatorsVersion = Utils.string2float(value);
                } catch (NumberFormatException ex) {
                    operatorsVersion = 1.0;
                }
            } else
                operatorNames.put(name, prop.getProperty(name, ""));
        }
    }
    
    private static void loadPrefixes(Properties prop) {
        try {
            // Here the key must be exactly "Version"; a missing key gives 10.0 and an unparsable
            // value gives 1.0.
            prefixesVersion = Utils.string2float(prop.getProperty("Version", "10.0"));
        } catch (NumberFormatException ex) {
            prefixesVersion = 1.0;
        }
        
        Iterator iter = operatorNames.keySet().iterator();
        while (iter.hasNext()) {
            String name = (String)iter.next();
            // A missing country code falls back to Setup.COUNTRY_CODE.
            String country = prop.getProperty(name + "_CountryCode", Setup.COUNTRY_CODE);
            String prefix = prop.getProperty(name + "_Prefixes", "");
            String script = (String)operatorNames.get(name);
            OpRecord op = new OpRecord(name, script, country, prefix);
            items.add(op);
        }
    }
    
    public static void main(String s[]) {
        Service.initialize();
        // formatPhone strips the "+" and the spaces, so the lookup sees "420600123456".
        System.out.println(getScriptByPhone("+420 600 12 34 56"));
    }
}
