package app.viewmodel;

import kotlin.jvm.internal.Intrinsics;

/**
 * Extension utilities related to {@link Class}.
 *
 * <p>Provides {@code modelKey}, which returns the name of the model class
 * used to build keys.</p>
 */
public abstract class ModelClassKt {
	/**
	 * Retrieves the name string of this {@link Class} instance.
	 *
	 * @return the model class name as a {@link String}, or {@code null} if it has none.
	 */
	public static final String modelKey(Class<?> modelClass) {
		Intrinsics.checkNotNullParameter(modelClass, "<this>");
		// Returns null when the class has no canonical name; createDefaultKey relies on this to
		// reject local and anonymous classes.
		return modelClass.getCanonicalName();
	}
}
