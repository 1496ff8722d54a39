package R;

public abstract class AttrIds {
	public static final int attrId = 2130969374;
}
