package jalbevo.ui;

/**
 * One stored preference value of a user; a changed value is dirty until saved.
 */
public class UserPreference
{
	protected int id;
	protected String name;
	protected String value;
	/**
	 * Set only by setValue; saved clears it.
	 */
	protected boolean bDirty = false;

	public UserPreference(int id, String name, String value)
	{
		this.id = id;
		this.name = name;
		this.value = value;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
		bDirty = true;
	}

	public boolean isDirty()
	{
		return bDirty;
	}

	/** The value is stored in the row of the given preference type; User.load keeps that id too. */
	public void saved(int prefTypeId)
	{
		id = prefTypeId;
		bDirty = false;
	}
}
