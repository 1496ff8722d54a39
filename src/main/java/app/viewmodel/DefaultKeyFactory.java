package app.viewmodel;

import kotlin.jvm.internal.Intrinsics;

import extras.Extras.ExtrasKey;

/**
 * Factory for generating default keys for ViewModel instances.
 *
 * <p>A key is derived from the name of the model class, so each ViewModel
 * type is associated with a predictable key.</p>
 *
 * <p>It is implemented as a singleton, accessible via {@link #instance}.</p>
 */
public final class DefaultKeyFactory {
	/**
	 * Singleton instance of {@link DefaultKeyFactory}.
	 */
	public static final DefaultKeyFactory instance;

	static {
		instance = new DefaultKeyFactory();
	}

	private DefaultKeyFactory() {
	}

	/**
	 * Generates a default ViewModel key for the given model class.
	 *
	 * @param modelClass The class of the ViewModel for which a key is needed.
	 *
	 * @return A {@link String} representing the default key.
	 *
	 * @throws IllegalArgumentException if the provided class is a local or anonymous class,
	 *                                  which cannot be used as a ViewModel type.
	 */
	public final String createDefaultKey(Class<?> modelClass) {
		Intrinsics.checkNotNullParameter(modelClass, "modelClass");
		String canonicalName = ModelClassKt.modelKey(modelClass);
		// A null name means the class has no canonical name, which is the case for local and
		// anonymous classes.
		if (canonicalName != null) {
			// For a class with canonical name "a.B" the key is
			// "androidx.lifecycle.ViewModelProvider.DefaultKey:a.B", so equal classes always map
			// to equal keys.
			return new StringBuilder()
					.append("androidx.lifecycle.ViewModelProvider.DefaultKey:")
					.append(canonicalName)
					.toString();
		}
		throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
	}

	/**
	 * A singleton implementation of {@link ExtrasKey}.
	 *
	 * <p>The single instance is held in a static final field and accessed via
	 * {@link #instance}.</p>
	 */
	public static final class DefaultKey implements ExtrasKey {
		/**
		 * Singleton instance of {@link DefaultKey}.
		 */
		public static final DefaultKey instance;

		static {
			instance = new DefaultKey();
		}

		private DefaultKey() {
		}
	}
}
