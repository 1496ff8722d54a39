// Stand-in for androidx.lifecycle.viewmodel.CreationExtras, which the served lifecycle-viewmodel 2.3.1
// does not have yet (it came with 2.5). Only the key type that app.viewmodel.DefaultKeyFactory names.
package extras;

public abstract class Extras {
    /** The type of a key into creation extras. */
    public interface ExtrasKey {
    }
}
