package app.viewmodel;

import checks.NullChecks;

import model.ModelClass;

/**
 * Extension utilities related to {@link ModelClass}.
 *
 * <p>Provides {@code modelKey}, which returns the name of the model class
 * used to build keys.</p>
 */
public abstract class ModelClassKt {
	/**
	 * Retrieves the name string of this {@link ModelClass} instance.
	 *
	 * @return the model class name as a {@link String}, or {@code null} if it has none.
	 */
	public static final String modelKey(ModelClass $this$modelKey) {
		NullChecks.checkParameterNotNull($this$modelKey, "<this>");
		// Returns null when the class has no canonical name; createDefaultKey relies on this to
		// reject local and anonymous classes.
		return $this$modelKey.getCanonicalName();
	}
}
