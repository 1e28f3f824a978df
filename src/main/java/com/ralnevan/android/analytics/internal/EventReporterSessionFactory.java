package com.ralnevan.android.analytics.internal;

import android.content.Context;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.util.Logger;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpHost;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the analytics sessions of the app. Each session sends through its own NgPipesSender to the
 * analytics server of the target, a setting (string resource ralnevan_server_analytics_<target>);
 * every event carries the app's fields and, once set, the logged-in user.
 */
public class EventReporterSessionFactory {
   public enum TargetServer {
      sandbox,
      staging,
      production
   }

   /**
    * One thread shared by every session this factory makes.
    */
   private final ExecutorService executor = Executors.newSingleThreadExecutor();
   /**
    * This one list is handed to every session, so the app's fields go on every event; "ts" is
    * taken when a request is processed, not when the event was made.
    */
   private final ArrayList<EventProcessor> eventProcessors = new ArrayList<EventProcessor>();
   private final ArrayList<IEventReporterSession> sessions = new ArrayList<IEventReporterSession>();
   private final HttpHost host;
   private final String appKey;
   private final Context context;
   private String userId;
   private long loginTime;

   public EventReporterSessionFactory(TargetServer target, final String region, final String appKey, final String appVersion, final String sdkVersion, String userId, Context context) {
      // A missing resource for the target fails here, at construction. A URI without a port gives
      // -1, which HttpHost takes as the scheme's default port.
      URI uri = URI.create(context.getString(RalnevanResource.getIdentifier(context, "ralnevan_server_analytics_" + target.name(), "string")));
      this.host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
      this.appKey = appKey;
      this.userId = userId;
      // A user given here counts as logged in from construction.
      this.loginTime = System.currentTimeMillis();
      this.context = context;
      this.eventProcessors.add(new EventProcessor() {
         @Override
         public void process(JSONObject request) throws JSONException {
            request.put("rgn", region);
            request.put("apky", appKey);
            request.put("apvr", appVersion);
            request.put("sdkvr", sdkVersion);
            request.put("ts", System.currentTimeMillis());
         }
      });
   }

   public synchronized IEventReporterSession newSession(String name) throws IEventReporter.EventReportException {
      NgPipesSender sender = new NgPipesSender(this.host, this.context);
      // A null or empty user id makes a session with no user.
      IEventReporterSession session = this.userId == null || this.userId.length() == 0
            ? new EventReporterSession(this.executor, sender, this.eventProcessors, this.appKey, name, this.context)
            : new EventReporterSession(this.executor, sender, this.eventProcessors, this.loginTime, this.userId, this.appKey, name, this.context);
      // Kept so setUser can log in the open sessions; closed ones are pruned there.
      this.sessions.add(session);
      return session;
   }

   /**
    * Logs the open sessions in as the user; later sessions start logged in. A session keeps the
    * first user it was logged in as.
    */
   public synchronized void setUser(long userId, String nickname) {
      this.userId = String.valueOf(userId);
      // All sessions logged in by this call share this login time.
      this.loginTime = System.currentTimeMillis();
      Iterator<IEventReporterSession> sessionIterator = this.sessions.iterator();

      while(sessionIterator.hasNext()) {
         IEventReporterSession session = sessionIterator.next();
         if(!session.isOpen()) {
            sessionIterator.remove();
            continue;
         }

         try {
            session.login(this.loginTime, this.userId);
         } catch (AlreadyLoggedInException e) {
            Logger.debug("EventReporterSessionFactory", "Session " + session.getSessionId() + ": " + e.getMessage());
         }
      }
   }

   /**
    * Sessions made from now on carry no user.
    */
   public synchronized void clearUser() {
      // Open sessions stay logged in, and the last login time is kept until setUser sets a new
      // one.
      this.userId = null;
   }
}
