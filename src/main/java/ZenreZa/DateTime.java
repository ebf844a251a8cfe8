/*
 * Parses date strings by trying a fixed list of SimpleDateFormat patterns, and formats dates back
 * out, always with US locale names. normalizeDate chains the two steps: it drops a parenthesised
 * comment, parses with the first pattern that accepts the text, and reformats the result as
 * MM/dd/yyyy HH:mm:ss in the default zone. A DateTime instance wraps a Calendar, which addMillis
 * changes in place.
 */
package ZenreZa;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class DateTime
{
	/**
	 * Order matters here. parseAnyDate stops at the first pattern whose parse succeeds, and
	 * SimpleDateFormat.parse may stop before the end of the text, so a looser pattern placed
	 * earlier would win over a more exact one.
	 */
	public static final String [] dateFormats = 
	{
		"EEE, d MMM yy HH:mm:ss z", 
		"EEE, d MMM yyyy HH:mm:ss z", 
		"d MMM yy HH:mm:ss z", 
		"d MMM yyyy HH:mm:ss z", 
		"EEEE, MMMM dd, yyyy h:mm:ss a", 
		"yyyy'-'MM'-'dd'T'HH':'mm':'ss", 
		"yyyy'-'MM'-'dd HH':'mm':'ss'Z'", 
		"M/d/yyyy hh:mm:ss a", 
		"M/d/yyyy hh:mm a", 
		// Tried after the two above: it reads their text as well, ignoring the AM/PM marker.
		"MM/dd/yyyy HH:mm:ss", 
		"EEEE, MMMM dd, yyyy h:mm:ss a", 
		"EEEE, MMMM dd yyyy h:mm a", 
		"yyMMddHHmmssZ", 
		"yyyyMMddHHmmssZ", 
		"yyMMddHHmmss'Z'", 
		"yyyyMMddHHmmss'Z'", 
		"yyMMddHHmmsszzzz", 
		"yyyyMMddHHmmsszzzz", 
		"dd-MMM-yyyy HH:mm:ss"
	};

	
    /**
     * Fixed so that day and month names parse and print in English whatever the default locale is.
     */
    private static Locale locale = Locale.US;
    
	private Calendar calendar    = null;

	
	static Date parseDate (String format, String data)
	{
		// Stays null, rather than throwing, when the pattern is invalid or the text does not
		// match.
		Date result =  null;
		
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat (format, locale);			
			result = sdf.parse (data);
			
		} catch (Exception e)
		{
		}
		
		return result;
	}

	public static String formatNow (String format)
	{
		return new DateTime ().format (format);
	}
	
	static Date parseAnyDate (String date)
	{
		try
		{
			for (int index = 0; index < dateFormats.length; index ++)
			{
				Date result = parseDate (dateFormats [index], date);
				
				if (result != null)
				{
					return result;
				}
			}

		} catch (Exception e)
		{

		}

		// Reached only when every pattern has returned null.
		throw new ProtocolException (202, "Date string is in an unknown format.");
	}

	static String formatDate (Date date, String format)
	{
		return formatDate (date, format, TimeZone.getDefault ());
	}

	static String formatDate (Date date, String format, TimeZone zone)
	{
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat (format, locale);			
			sdf.setTimeZone (zone);
			return sdf.format (date);

		} catch (Exception e)
		{
			throw new ProtocolException (202, "Could not understand date format string.");				
		}
	}

	/*
	 * Use me to normalize dates.
	 */
	static String normalizeDate (String date)
		throws ProtocolException
	{
		int open = date.indexOf ('(');
		int close = date.indexOf (')');
		
		// Only the first '(' and the first ')' are used, so "... +0000 (UTC)" becomes "... +0000 "
		// before parsing.
		if (open > -1 && close > open)
		{
			date = date.substring (0, open) +  date.substring (close + 1);
		}

		return formatDate (parseAnyDate (date), "MM/dd/yyyy HH:mm:ss");
	}
	
	public static String currentDateString ()
	{
		return formatNow ("EEE, d MMM yyyy HH:mm:ss z");
	}		
	
	public static DateTime now ()
	{
		return new DateTime ();
	}

	public DateTime (Date date)
	{
		calendar = Calendar.getInstance ();
		calendar.setTime (date);
	}

	public DateTime ()
	{
		this (new Date ());
	}

	public String toString ()
	{
		return format ("MM/dd/yyyy HH:mm:ss");
	}

	public String format (String format)
	{
		return formatDate (getDate (), format);
	}
	
	public Date getDate ()
	{
		return calendar.getTime ();
	}

	public String formatGmt (String format)
	{
		// Formats a copy set to GMT, so the wrapped calendar keeps its own zone.
		Calendar gmt = (Calendar) calendar.clone ();
		
		gmt.setTime (getDate ());
		gmt.setTimeZone (TimeZone.getTimeZone ("GMT"));
		
		return formatDate (gmt.getTime (), format, gmt.getTimeZone ());
	}

	public int getDayOfMonth ()
	{
		return calendar.get (Calendar.DAY_OF_MONTH);
	}
	
	public DateTime addMillis (long millis)
	{
		calendar.setTimeInMillis (calendar.getTimeInMillis () + millis);
		return this;
	}
	
	public int compareWith (DateTime date)
	{
		return getDate ().compareTo (date.getDate ());
	}
}
