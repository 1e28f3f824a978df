/*
 * Sends each serialized event as a UTF-8 POST body to a fixed bulk-record path on the given host,
 * with two fixed headers. It owns a one-thread pool that it gives to the HTTP client. close shuts
 * that pool down, and from then on send logs the message and drops it without throwing.
 */
package com.ralnevan.android.analytics.internal;

import android.content.Context;

import com.ralnevan.global.android.util.Logger;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.HttpResponseListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.HttpHost;
import org.apache.http.entity.StringEntity;

public final class NgPipesSender implements PipeSender {
   private ExecutorService executor;
   private HttpHost host;
   private HttpClient pipeClient;
   private Context context;

   NgPipesSender(HttpHost httpHost, Context context) {
      this.pipeClient = new HttpClient();
      // newFixedThreadPool returns a ThreadPoolExecutor, which is what makes the cast below
      // succeed.
      this.executor = Executors.newFixedThreadPool(1);
      this.pipeClient.setExecutor((ThreadPoolExecutor)this.executor);
      this.host = httpHost;
      // The base URL comes from the host, and the path is added per request in send.
      this.pipeClient.setBaseUrl(this.host.toURI());
      this.context = context;
   }

   @Override
   public final void send(String eventRequest, HttpResponseListener listener) throws Exception {
      synchronized(this) {
         // After close the full event body is written to the error log and the method returns
         // normally.
         if(this.executor.isShutdown()) {
            Logger.error("NGPipesSender", "Closed. Dropping message:" + eventRequest);
            return;
         }
      }

      StringEntity bodyEntity = new StringEntity(eventRequest, "utf-8");
      HttpRequest req = new HttpRequest();
      req.setMethod("POST");
      req.setBody(bodyEntity);
      req.setPath("/pipes/r.2/bulk_record_stats");
      req.setHeader("X-Ngpipes-Api", "1.0");
      req.setHeader("If-None-Match", "0");
      this.pipeClient.send(req, listener);
   }

   @Override
   public final void close() throws Exception {
      synchronized(this) {
         this.executor.shutdown();
      }
   }

   @Override
   public final synchronized boolean isOpen() {
      return !this.executor.isShutdown();
   }
}
