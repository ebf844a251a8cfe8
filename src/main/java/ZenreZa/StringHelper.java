/*
 * Reads text from a ConfigModel by XPath. Paths are built with a small % substitution, and any
 * ProtocolException becomes an empty string.
 */
package ZenreZa;

class StringHelper
{
	public String readString (ConfigModel cmd, String cmdString)
	{
		String result = "";
		
		try
		{
			cmd.setXPath (cmdString);
			result = cmd.getText ();

		} catch (ProtocolException e)
		{
			result = "";
		}

		return result;
	}

	public String readFormatted (ConfigModel cmd, String formatString, int value)
	{
		// The index is shifted by one, so "/item[%d]" with value 2 reads "/item[3]".
		return readString (cmd, formatArgs (formatString, new int[] {value + 1}));
	}

	public String readWithPath (ConfigModel cmd, String currentPath, String childName)
	{
		StringBuffer buffer = new StringBuffer ();

		// With no current path, the root element name is looked up first, so childName "/x" under
		// root r reads "/r/x".
		if (currentPath.length () == 0)
		{
			try
			{
				cmd.setXPath ("/");

			} catch (ProtocolException e)
			{
				return "";
			}

			buffer.append ("/");
			buffer.append (cmd.getElementName ());
		}
		else
		{
			buffer.append (currentPath);
		}

		return readString (cmd, buffer.append (childName).toString ());
	}
	
	public static String formatArgs (String str, int[] args)
	{
		String[] sargs = new String[args.length];

		for (int i = 0; i < args.length; i++)
			sargs [i] = "" + args [i];

		return substitute (str, sargs);
	}

	public static String substitute (String formatString, String [] args)
	{
		int argIndex = 0;
		String s = "";

		for (int i = 0; i < formatString.length (); i ++)
		{
			if (formatString.charAt (i) == '%')
			{
				if (argIndex < args.length)
				{
					s += args [argIndex];
				}

				// Skips the character after '%', so "%d" and "%s" each act as one placeholder.
				// Placeholders beyond the supplied args drop out, e.g. "%d-%d" with the single arg
				// 5 gives "5-".
				i ++;
				argIndex ++;
			}
			else
			{
				s += formatString.charAt (i);
			}
		}

		return s;
	}

	public int parseInt (String value)
	{
		if (value == null || value.length () == 0)
		{
			return 0;
		}

		int nMultiplier = 1;
		int nReturn = 0;
		int i = 0;

		if ('-' == value.charAt (0))
		{
			nMultiplier = -1;
			i = 1;
		}

		for (; i < value.length (); i++)
		{
			// Stops at the first non-digit: "12ab" gives 12, "-7" gives -7 and "+3" gives 0.
			if ((value.charAt (i) < '0') || (value.charAt (i) > '9'))
				return nMultiplier * nReturn;

			nReturn = (nReturn * 10) + (value.charAt (i) - '0');
		}

		return nMultiplier * nReturn;
	}
	
}
