package dalsazo.mobile.util;

import dalsazo.mobile.util.exception.AuthenticationException;
import dalsazo.mobile.util.exception.NIOException;
import dalsazo.mobile.util.exception.RemoteProtocolException;
import dalsazo.mobile.util.exception.UnsupportedVersionException;

import android.os.AsyncTask;

/**
 * AsyncTask for server calls: executeTask runs in the background and whatever it throws is kept.
 * On the main thread onBeforeProcessingResult always runs first; then either processResult and
 * onAfterProcessingResult (success), or the handler for the exception caught. The version and
 * authentication handlers hand on to handleException unless overridden.
 */
public abstract class RemoteRequestTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private Exception exception;

    protected abstract Result executeTask(Params... params) throws NIOException, RemoteProtocolException,
            UnsupportedVersionException, AuthenticationException;

    protected abstract void processResult(Result result);

    protected abstract void handleException(Exception e);

    protected void onBeforeProcessingResult() {
    }

    protected void onAfterProcessingResult() {
    }

    protected void onUnsupportedVersionException(UnsupportedVersionException e) {
        handleException(e);
    }

    protected void onAuthenticationException(AuthenticationException e) {
        handleException(e);
    }

    @Override
    protected Result doInBackground(Params... params) {
        try {
            return executeTask(params);
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        onBeforeProcessingResult();
        if (exception == null) {
            processResult(result);
            onAfterProcessingResult();
        } else if (exception instanceof UnsupportedVersionException) {
            onUnsupportedVersionException((UnsupportedVersionException) exception);
        } else if (exception instanceof AuthenticationException) {
            onAuthenticationException((AuthenticationException) exception);
        } else {
            handleException(exception);
        }
    }
}
