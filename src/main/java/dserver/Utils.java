/*
 * Small string helpers for file names and for number parsing that accepts either decimal
 * separator.
 */
package dserver;

public class Utils {
	public static String getFileName(String s) {
		char separator;
		if (s.indexOf('\\') > 0) {
			separator = '\\';
		} else {
			separator = '/';
		}
		int poz = s.lastIndexOf(separator);
		if (poz == -1)
			return s;
		return s.substring(poz + 1);
	}
	public static float string2float(String s)
	throws NumberFormatException
	{
  try {
  return Double.valueOf(s).floatValue();
  } catch (NumberFormatException ex) {
    // After a failed parse, a comma past the first character becomes a period, so "1,5" gives 1.5;
    // a second failure propagates.
    if (s.indexOf(',') > 0)
    	s = s.replace(',', '.');
    else if (s.indexOf('.') > 0)
    	s = s.replace('.',',');
  	return Double.valueOf(s).floatValue();
      
  }
	}
}
