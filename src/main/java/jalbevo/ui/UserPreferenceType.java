/*
 * Describes one user preference type loaded from the userpreferencetypes table, and parses its
 * allowed-value string into two parallel lists of display names and stored values.
 */
package jalbevo.ui;

import java.util.ArrayList;
import java.util.Iterator;

public class UserPreferenceType
{
	protected int 		id;
	protected String 	name;
    protected String 	type;
	protected String 	displayName;
	protected String 	description;
	protected ArrayList domainValues;
	protected ArrayList domainNames;
	protected String	defaultValue;

    public UserPreferenceType()
    {
    }

    public UserPreferenceType(int id, String name, String type, String displayName, String description, String domains, String defaultValue)
    {
        this.id = id;
		this.name = name;
		this.type = type;
		this.displayName = displayName;
		this.description = description;
        this.defaultValue = defaultValue;
        // With a null domain string both lists stay null.
        if(domains != null) {
						domainValues = new ArrayList();
						domainNames = new ArrayList();
            // domains has the form "name=value,name=value"
            String mydomains = domains + ",";
            int indx;
            while(true) {
                indx = mydomains.indexOf(',');
                if(indx < 0)
                    break;
                String nv = mydomains.substring(0, indx).trim();
                int eq = nv.indexOf('=');
                // Parsing stops at the first item without '=', keeping earlier pairs; an empty
                // domain string therefore yields two empty lists.
                if(eq < 0)
                    break;
                String n = nv.substring(0, eq).trim();
                String v = nv.substring(eq + 1).trim();
								domainValues.add(v);
								domainNames.add(n);
                mydomains = mydomains.substring(indx + 1);
            }
        }
    }

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getDescription()
	{
		return description;
	}

	public Iterator getDomainValues()
	{
		// Index i of this iterator and of getDomainNames belong to the same pair.
		return domainValues.iterator();
	}

	public Iterator getDomainNames()
	{
		return domainNames.iterator();
	}

	public String getDefault()
	{
		return defaultValue;
	}
}
