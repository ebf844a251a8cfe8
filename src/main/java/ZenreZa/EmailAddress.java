/*
 * Holds one mail address with an optional display name, comment and integer type, and renders it
 * as a quoted name followed by the address in angle brackets.
 */
package ZenreZa;

public class EmailAddress extends CloneableObject
{
	private String name    = "";
	private String address = "";
	private String comment = "";
	private int    type    = 0;

	public EmailAddress (String name, String address, String comment, int type)
	{
		this.name    = name;
		this.address = address;
		this.comment = comment;
		this.type    = type;
	}

	public EmailAddress ()
	{
		this ("", "", "", 0);
	}

	public EmailAddress (String address)
	{
		this ("", address, "", 0);
	}

	public EmailAddress (String address, int type)
	{
		this ("", address, "", type);
	}

	public String getName ()
	{
		return name;
	}

	public String getAddress ()
	{
		return address;
	}

	public String getComment ()
	{
		return comment;
	}

	public int getType ()
	{
		return type;
	}

	public void setName (String name)
	{
		this.name = name;
	}

	public void setAddress (String address)
	{
		this.address = address;
	}

	public void setComment (String comment)
	{
		this.comment = comment;
	}

	public void setType (int type)
	{
		this.type = type;
	}

	public String toDisplayString ()
	{
		// With name N and address A the result is "N" <A>; with an empty name only the address is
		// returned.
		if (name.length () > 0)
		{
			return "\"" + name + "\" <" + address + ">";
		}
		else
		{
			return address;
		}
	}

	public boolean equals (Object obj)
	{
		if (obj instanceof EmailAddress)
		{
			EmailAddress other = (EmailAddress) obj;

			// Name and comment take no part in equality, so two entries that differ only in
			// display name are equal. hashCode uses the same two fields to stay consistent with
			// equals.
			return address.equals (other.getAddress ()) && type == other.getType ();
		}
		else
		{
			return false;
		}
	}

	public int hashCode ()
	{
		return address.hashCode () * 31 + type;
	}

	public Object clone ()
		throws CloneNotSupportedException
	{
		return super.clone ();
	}

}
