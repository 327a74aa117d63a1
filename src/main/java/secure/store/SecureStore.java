/*
 * Abstract subclass of BaseSecureStore that declares no members of its own.
 */
package secure.store;

public abstract class SecureStore extends BaseSecureStore {
}
