/*
 * Carries one load's outcome: its data, or the Throwable that stopped it, plus whether the data
 * came from the remote source, which stays false unless set.
 */
package se.talmevia.api;

public class ApiLoaderResult<T> {

    private T data;
    private Throwable exeption;
    private boolean fromRemote = false;

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public void setExeption(Throwable exeption) {
        this.exeption = exeption;
    }

    public Throwable getExeption() {
        return exeption;
    }

    public boolean isFromRemote() {
        return fromRemote;
    }

    public void setFromRemote(boolean fromRemote) {
        this.fromRemote = fromRemote;
    }
}
