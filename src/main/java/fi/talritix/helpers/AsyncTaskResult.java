/*
 * Wraps one value of type T, fixed once when the object is built.
 */
package fi.talritix.helpers;

/*
* The result of a background task, as UDPMessenger's SendMessageTask returns it
 */
public class AsyncTaskResult<T> {

    private final T mResult;

    public AsyncTaskResult(T result) {
        this.mResult = result;
    }
}
