/*
 * Wraps AsyncTask so subclasses implement one background method and receive either onOk or onError
 * on the main thread, never both. executeAsync tags each run with a random token that it returns
 * and later passes back to the callback, so callers can match results to requests. Any Throwable
 * from executeInBackground is logged and routed to onError instead of escaping.
 */
package com.dravodex.adianteapps.lib.core.helper;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.util.Random;

public abstract class CustomAsyncTask<Tinput, Toutput> extends AsyncTask<CustomAsyncTask<Tinput, Toutput>.CustomParameters, Void, CustomAsyncTask<Tinput, Toutput>.CustomResult> {

   protected abstract Toutput executeInBackground(Tinput input) throws Throwable;
   protected abstract void onOk(int token, Tinput input, Toutput output);
   protected abstract void onError(int token, Tinput input, Throwable e);


   protected class CustomParameters {
      int token;
      Tinput input;
   }

   protected class CustomResult {
      int token;
      Tinput input;
      Toutput output = null;
      Throwable e = null;
   }


   public int executeAsync(Tinput input) {
      // Tokens are random, not sequential. An AsyncTask instance can run only once, so each call
      // needs a new instance.
      int token = new Random().nextInt();

      CustomParameters params = new CustomParameters();
      params.token = token;
      params.input = input;

      // From Honeycomb on, the thread pool executor lets these tasks run in parallel rather than
      // one at a time.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
         this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
      } else {
         this.execute(params);
      }

      return token;
   }


   @Override
   protected final CustomAsyncTask<Tinput, Toutput>.CustomResult doInBackground(CustomAsyncTask<Tinput, Toutput>.CustomParameters... params) {
      CustomResult result = new CustomResult();

      result.token = params[0].token;
      result.input = params[0].input;

      try {
         result.output = executeInBackground(params[0].input);
      } catch (Throwable e) {
         Log.e(Configuration.TAG, "Error executing async task " + this.getClass().getName(), e);
         result.e = e;
      }

      return result;
   }


   @Override
   protected void onPostExecute(CustomAsyncTask<Tinput, Toutput>.CustomResult result) {
      if (result == null) {
         throw new RuntimeException("result SHOULD NOT be null");
      }

      if (result.e != null) {
         onError(result.token, result.input, result.e);
      } else {
         onOk(result.token, result.input, result.output);
      }
   }
}
