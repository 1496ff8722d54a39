package R;

/**
 * Provides constant resource IDs for dimensions.
 */
public abstract class DimenIds {
	public static final int dimenFirst = 2131165719;
	public static final int dimenSecond = 2131165720;
	public static final int dimenThird = 2131165721;
}
