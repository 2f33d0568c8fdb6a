// Stand-in for the help-center SDK's callback (obfuscated as gu4): a declared type only.
package unnamed;

public interface gu4<T> {
    void onSuccess(T result);

    void onError(Object error);
}
