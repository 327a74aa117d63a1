/*
 * Abstract subclass of UpdateHelper that declares no members of its own.
 */
package secure.store;

import app.update.verify.UpdateHelper;

public abstract class BaseSecureStore extends UpdateHelper {
}
