/*
 * Runs a queue of video downloads in an Android service, streaming each URL to its file on at most
 * three AsyncTask workers and reporting progress to listeners and to one notification. addToQueue
 * counts a download and calls spinUpThreadsAndTimer. Each DownloaderTask then claims PENDING
 * holders through getPendingDownload until none is left. A finished file goes to onProgressUpdate
 * and the media scanner, whose callback stores the video and removes the holder from the queue. A
 * Timer calls updateCycle every 500 ms, and pause, cancel and restart work by changing holder
 * states that the copy loop checks after every read.
 */
package com.drarimex.videodownloader;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

import com.drarimex.videodownloader.components.DownloadManager;
import com.drarimex.videodownloader.model.DownloadHolder;
import com.drarimex.videodownloader.model.StoredVideo;
import com.drarimex.videodownloader.server.HttpClient;
import com.drarimex.videodownloader.util.AsyncUtils;
import com.drarimex.videodownloader.util.Logger;
import com.drarimex.videodownloader.util.WeakHashSet;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.HttpUrl;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

/**
 * onCreate publishes the running service in the static field instance and onDestroy clears it, so
 * the static helpers read service state through that field.
 */
public class DownloadService extends Service {

	/**
	 * Implementations register through addListener, and every emit method posts each call to the
	 * main thread through AsyncUtils.
	 */
	public interface DownloadListener {
		void onAddedDownload(DownloadHolder downloadHolder);

		void onCanceledDownload(DownloadHolder downloadHolder);

		void onCompletedDownload(DownloadHolder downloadHolder, StoredVideo downloadedVideo);

		void onDownloadsFinish();

		/**
		 * percentage is the batch average from updateCycle, between 0 and 100; completed and total
		 * are the batch counters.
		 */
		void onDownloadsUpdate(float percentage, int completed, int total);

		void onServiceDestroyed();

		void onServiceStarted();
	}

	/**
	 * One task may handle several downloads in turn, because doInBackground keeps claiming
	 * holders; publishProgress passes each finished holder to onProgressUpdate on the main thread.
	 */
	private class DownloaderTask extends AsyncTask<Void, DownloadHolder, Void> {

		/**
		 * Incrementing runningTask as the task is built is what lets the start loop in
		 * spinUpThreadsAndTimer end; onPostExecute decrements it again.
		 */
		int taskID = runningTask.getAndIncrement();

		/**
		 * Setting the percentage to 0 keeps the failed holder out of updateCycle's sum, which only
		 * adds percentages above 0.
		 */
		private void processError(DownloadHolder h, Exception e) {
			h.setState(DownloadHolder.State.ERROR);
			h.error = e.getMessage();
			h.setPercentage(0);
			showError(e);
		}

		private void showError(Exception e) {
			// Only the first error after addToQueue, restart or onCreate clears the flag shows a
			// toast; the flag also picks the "completed with errors" notification text.
			if (!errorShowed.getAndSet(true))
				showToast(getString(R.string.down_error) + ": " + e.getLocalizedMessage());
		}

		@Override
		protected Void doInBackground(Void... voids) {

			// getPendingDownload returns null once no holder is PENDING, and the worker ends
			// there.
			while (true) {
				DownloadHolder holder = getPendingDownload();
				FileOutputStream outputStream = null;
				if (holder == null)
					return null;

				// okhttp returns null for a URL it cannot parse, so such a holder fails without a
				// request and the loop moves on.
				if (HttpUrl.parse(holder.url) == null) {
					holder.setState(DownloadHolder.State.ERROR);
					processError(holder, new IOException("Bad URL: " + holder.url));
					continue;
				}

				Request.Builder builder = client.getRequestBuilder(holder.url);

				// Partial handling: continue where we stopped
				if (holder.path.length() > 32 * 1024) {
					// For example, a 40000-byte file on disk sends "bytes=40000-". A file of 32
					// KiB or less sends no Range, and a 200 reply then overwrites it from the
					// start.
					builder.header("Range", "bytes=" + holder.path.length() + "-");
				}

				try (Response response = client.getClient().newCall(builder.build()).execute();
					 BufferedInputStream inputStream = new BufferedInputStream(response.body().byteStream())) {
					ResponseBody body = response.body();
					int code = response.code();
					String contentRange = response.header("Content-Range");
					// An unsuccessful response means the link is no longer valid. A 416 whose total
					// is the file's length answers a Range that starts at the end of a complete file.
					if (!response.isSuccessful() && !(code == 416
							&& extractTotalLength(contentRange) == holder.path.length()))
						throw new IOException("Expired link");

					// For example, a 206 with "bytes 40000-99999/100000" gives total 100000 and
					// append mode, while a 200 uses Content-Length and overwrites the file.
					long total;
					boolean isPartial;
					if ((code == 206 || code == 416) && extractTotalLength(contentRange) > 0) {
						total = extractTotalLength(contentRange);
						isPartial = true;
					} else {
						// A 206 with an unknown total still holds only the rest of the file
						total = code == 206 ? 0 : body.contentLength();
						isPartial = code == 206;
					}
					// An unknown total (0 or -1) leaves totalBytes as it was.
					if (total > 0)
						holder.totalBytes = total;

					// The file on disk is already complete
					if (holder.path.length() > 0 && holder.path.length() == total) {
						// This path covers a 416 whose total matches the file, or a reply whose
						// length equals the file's; the holder completes without writing, and the
						// finally block still runs on continue.
						response.close();
						holder.setPercentage(100);
						publishProgress(holder);
						continue;
					}

					holder.path.getParentFile().mkdirs();
					// Append mode keeps the bytes already on disk for a partial reply; otherwise
					// the file is truncated.
					outputStream = new FileOutputStream(holder.path, isPartial);
					// The length is read after opening, so a truncated file gives 0 and an
					// appended one gives the bytes kept, and the percentage continues from there.
					long already = holder.path.length();
					holder.downloadedBytes = already;
					int read;
					byte[] data = new byte[8192];
					// Stops as soon as the download is paused or canceled
					while ((read = inputStream.read(data)) != -1
							&& holder.getState() == DownloadHolder.State.DOWNLOADING) {
						outputStream.write(data, 0, read);
						if (read > 0) {
							already += read;
							holder.downloadedBytes = already;
							// For example, 50000 of 100000 bytes sets 50. With an unknown total
							// the percentage stays as it was.
							if (total > 0)
								holder.setPercentage(already * 100f / total);
						}
					}
					outputStream.flush();
					// A canceled download loses its partial file; cancel() has already left the
					// total. A paused one keeps its file so the next run can continue with a Range
					// request.
					if (holder.getState() == DownloadHolder.State.CANCELED) {
						holder.path.delete();
					}
					// A paused holder is not published; it stays PAUSED until
					// pauseOrResumeDownloads sets it PENDING again.
					if (holder.getState() == DownloadHolder.State.DOWNLOADING)
						publishProgress(holder);
				} catch (SocketTimeoutException | SSLException ex) {
					// Timeouts and TLS errors mark the holder ERROR but, unlike the general catch
					// below, are not logged.
					processError(holder, ex);
				} catch (FileNotFoundException e) {
					// Retry once with another file name
					if (!holder.secondTry) {
						// secondTry is read here, so a second FileNotFoundException on the same
						// holder goes to the error branch.
						holder.updateFilename();
						holder.reset();
					} else {
						processError(holder, e);
						Logger.log(holder.url + " => " + holder.path.getAbsolutePath());
						Logger.logException(e);
					}
				} catch (Exception ex) {
					processError(holder, ex);
					Logger.log(holder.url + " => " + holder.path.getAbsolutePath());
					Logger.logException(ex);
				} finally {
					// The stream variable is new on each pass, so only the stream opened in this
					// pass is closed, including after continue.
					if (outputStream != null)
						try {
							outputStream.close();
						} catch (IOException e) {
						}
				}
			}
		}

		@Override
		protected void onPostExecute(Void v) {
			// Runs on the main thread when a worker returns. A worker that ends on pause stops the
			// timer, so the last updateCycle shows the Paused text.
			if(isPaused())
				stopTimer();
			// Counters are reset before stopTimer, so its final updateCycle sees total 0 and shows
			// the completed state. STOP_FOREGROUND_DETACH leaves that notification visible.
			if(runningTask.decrementAndGet() <= 0 && !isPaused()) {
				ServiceCompat.stopForeground(DownloadService.this, ServiceCompat.STOP_FOREGROUND_DETACH);
				downloading.set(false);
				completedDownloads.set(0);
				totalDownloads.set(0);
				stopTimer();
				emitFinishEvent();
				stopIfMainActivityIsNotActive();
			}
		}

		@Override
		protected void onProgressUpdate(DownloadHolder... values) {
			// The holder stays in the queue while the scan runs; updateCycle skips COMPLETED
			// holders because completedDownloads already counts them as 100.
			DownloadHolder holder = values[0];
			holder.setState(DownloadHolder.State.COMPLETED);
			holder.info = getString(R.string.scanning);
			completedDownloads.incrementAndGet();
			// An empty file is never scanned, so its holder stays in the queue as COMPLETED with
			// the scanning note.
			if(holder.path.length() > 0)
				MediaScannerConnection.scanFile(getApplicationContext(),
						new String[]{holder.path.getAbsolutePath()}, null, (path, uri) -> {
							StoredVideo video = new StoredVideo(holder.v, holder.name, path, uri);
							DownloadManager.addDownloadedVideo(getApplicationContext(), video);
							downloadsQueue.remove(holder);
							holder.info = null;
							emitDownloadCompletedEvent(holder, video);
				});
		}
	}

	private static final String TAG = DownloadService.class.getSimpleName();
	private static final String CHANNEL_ID = "download_channel";
	private static final String CHANNEL_NAME = "Download";
	private static final int NOTIFICATION_ID = 1;
	private static final int TIMER_PERIODMILLI = 500;
	/**
	 * Upper limit on DownloaderTask workers running at once.
	 */
	private static final int MAX_ALLOWED_TASKS = 3;
	/**
	 * Static, so listeners can register before the service exists and stay registered across
	 * service instances.
	 */
	private static final WeakHashSet<DownloadListener > listeners = new WeakHashSet<>();
	private static DownloadService instance = null;

	public static void addListener(DownloadListener listener) {
		listeners.add(listener);
	}

	/**
	 * For "bytes 100-999/1000" this returns 1000. A null header, a missing "/" or a "*" total all
	 * yield 0: the total is unknown.
	 */
	private static long extractTotalLength(String header) {
		// Format: bytes START-END/TOTAL
		try {
			String[] parts = header.split("/");
			return Long.parseLong(parts[1]);
		} catch (Exception e) {
			return 0;
		}
	}

	public static DownloadService getInstance() {
		return instance;
	}

	public static boolean isDownloading(){
		// The field is read once into a local, so onDestroy clearing it between the check and the
		// use cannot cause a null dereference.
		DownloadService service = instance;
		return service != null && service.downloading.get();
	}

	public static boolean isPaused(){
		DownloadService service = instance;
		return service != null && service.paused.get();
	}

	public static boolean isStarted() { return instance != null; }

	public static void removeListener(DownloadListener listener) {
		listeners.remove(listener);
	}

	public static void startService(Context context) {
		// A RuntimeException from startService, such as one thrown when the app may not start a
		// service, is logged and not passed on.
		if(instance == null){
			Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
			try {
				context.getApplicationContext().startService(intent);
			} catch (RuntimeException e){
				Logger.logException(e);
			}
		}
	}

	/**
	 * Holders stay here while ERROR, PAUSED or being scanned; iterating requires holding the
	 * list's lock, as each loop in this class does.
	 */
	private final List<DownloadHolder> downloadsQueue = Collections.synchronizedList(new ArrayList<>());

	private AtomicBoolean downloading = new AtomicBoolean();

	private AtomicBoolean paused = new AtomicBoolean();

	private AtomicBoolean errorShowed = new AtomicBoolean();

	/**
	 * Counts every download of the current batch, including those already removed after
	 * completion, and is set to 0 when the batch ends.
	 */
	private final AtomicInteger totalDownloads = new AtomicInteger();

	private final AtomicInteger completedDownloads = new AtomicInteger();

	/**
	 * Number of live DownloaderTask workers.
	 */
	private final AtomicInteger runningTask = new AtomicInteger();

	private NotificationCompat.Builder notificationBuilder;

	private HttpClient client;

	private NotificationManagerCompat notificationManager;

	private Timer timer;

	private void deleteNotification() {
		ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
		notificationManager.cancelAll();
	}

	private void emitAddedEvent(DownloadHolder download) {
		listeners.foreach(listener -> AsyncUtils.onMainThread(() -> listener.onAddedDownload(download)));
	}

	private void emitCanceledEvent(DownloadHolder download) {
		listeners.foreach(listener -> AsyncUtils.onMainThread(() -> listener.onCanceledDownload(download)));
	}

	private void emitDownloadCompletedEvent(DownloadHolder download, StoredVideo video) {
		listeners.foreach(listener -> AsyncUtils.onMainThread(() -> listener.onCompletedDownload(download, video)));
	}

	private void emitFinishEvent() {
		listeners.foreach(listener -> AsyncUtils.onMainThread(listener::onDownloadsFinish));
	}

	private void emitServiceDestroyedEvent() {
		listeners.foreach(listener -> AsyncUtils.onMainThread(listener::onServiceDestroyed));
	}

	private void emitServiceStartedEvent() {
		listeners.foreach(listener -> AsyncUtils.onMainThread(listener::onServiceStarted));
	}

	private void emitUpdateEvent(float percentage, int completed, int total){
		listeners.foreach(listener -> AsyncUtils.onMainThread(() -> listener.onDownloadsUpdate(percentage, completed, total)));
	}

	/**
	 * Setting DOWNLOADING while holding the list lock means two workers never claim the same
	 * holder; the earliest PENDING entry wins.
	 */
	private synchronized DownloadHolder getPendingDownload(){

		synchronized (downloadsQueue) {
			for(DownloadHolder h : downloadsQueue){
				if(h.getState() == DownloadHolder.State.PENDING){
					h.setState(DownloadHolder.State.DOWNLOADING);
					return h;
				}
			}
		}
		return null;
	}

	private void showToast(String msg) {
		AsyncUtils.onMainThread(() -> Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show());
	}

	private synchronized void spinUpThreadsAndTimer(){
		if(!downloadsQueue.isEmpty()) {
			notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
			startForeground(NOTIFICATION_ID, notificationBuilder.build());
			startTimer();

			// For example, with 5 queued holders and 1 task running, two more start. The size
			// counts every holder in the queue, so a task may start, find nothing PENDING and end
			// at once.
			int tasks = downloadsQueue.size();
			while(runningTask.get() < MAX_ALLOWED_TASKS && runningTask.get() < tasks){
				new DownloaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	private void startTimer() {
		// Only one timer runs; the delay of 0 makes the first update immediate.
		if(timer == null){
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					updateCycle();
				}
			}, 0, TIMER_PERIODMILLI);
		}
	}

	private void stopIfMainActivityIsNotActive() {
		if(!MainActivity.isActive){
			stopSelf();
		}
	}

	private void stopTimer(){
		// A final updateCycle after cancelling lets the notification show the state at the moment
		// of stopping.
		if(timer != null){
			timer.cancel();
			timer = null;
			updateCycle();
		}
	}

	@SuppressLint("DefaultLocale")
	private void updateCycle(){
		int downloaded = completedDownloads.get();
		int total = totalDownloads.get();
		try {
			// The completed branch runs when no batch is counted or when the service is neither
			// downloading nor paused, and it makes the notification dismissible.
			if (total <= 0 || (!isDownloading() && !isPaused())) {
				emitUpdateEvent(100, downloaded, total);
				notificationBuilder.setContentText(errorShowed.get() ?
						"Download completed with errors" : "Download completed");
				notificationBuilder.setProgress(0, 0, false);
				notificationBuilder.setOngoing(false);
				notificationBuilder.setAutoCancel(true);
				notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
			}
			else {
				// The overall percentage is the average over totalDownloads, each completed one
				// counting 100 even once it has left the queue. For example, three downloads at
				// 100, 50 and 0 percent give 150 / 3 = 50.
				float sum = 100f * downloaded;
				synchronized (downloadsQueue) {
					for (DownloadHolder h : downloadsQueue) {
						if (h.getPercentage() > 0 && h.getState() != DownloadHolder.State.COMPLETED)
							sum += h.getPercentage();
					}
				}
				float val = sum / totalDownloads.get();
				emitUpdateEvent(val, downloaded, total);
				// For example, 2 of 5 finished shows "Progress: 2/5", or "Paused: 2/5" while
				// paused.
				notificationBuilder.setContentText(String.format(isPaused() ? "Paused: %d/%d" :
						"Progress: %d/%d", downloaded, total));
				notificationBuilder.setOngoing(true);
				notificationBuilder.setAutoCancel(false);
				notificationBuilder.setProgress(100, (int) val, false);
			}
			notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
		} catch (Exception e){
		}
	}
	
	/**
	 * Each call starts or extends a batch: it counts the download, clears the paused and error
	 * flags, and starts workers up to the limit.
	 */
	public void addToQueue(DownloadHolder download) {
		downloadsQueue.add(download);
		downloading.set(true);
		paused.set(false);
		errorShowed.set(false);
		totalDownloads.incrementAndGet();
		emitAddedEvent(download);
		spinUpThreadsAndTimer();
	}
	
	public void cancel(DownloadHolder download) {
		// The total is reduced here. A paused download has no running task, so its file is
		// deleted here too. For a running one, the task deletes it once it sees CANCELED.
		totalDownloads.decrementAndGet();
		if(download.getState() == DownloadHolder.State.PAUSED){
			download.path.delete();
		} else {
			download.setState(DownloadHolder.State.CANCELED);
		}
		downloadsQueue.remove(download);
		emitCanceledEvent(download);
		// When the last holder leaves, cancelCurrentDownloads resets the batch and removes the
		// notification.
		if (downloadsQueue.isEmpty())
			cancelCurrentDownloads();
	}

	/**
	 * Running workers see CANCELED after their current read and delete their files; paused holders
	 * have no worker, so their files are deleted here.
	 */
	public synchronized void cancelCurrentDownloads(){
		synchronized (downloadsQueue) {
			for(DownloadHolder d : downloadsQueue) {
				if(d.getState() == DownloadHolder.State.PAUSED)
					d.path.delete();
				d.setState(DownloadHolder.State.CANCELED);
			}
		}
		downloading.set(false);
		paused.set(false);
		completedDownloads.set(0);
		totalDownloads.set(0);
		downloadsQueue.clear();
		stopTimer();
		ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
		emitFinishEvent();
		deleteNotification();
	}

	/**
	 * Returns the live synchronized list, so callers iterating it must lock on it.
	 */
	public List<DownloadHolder> getDownloads() {
		return downloadsQueue;
	}

	/**
	 * The service is only started, never bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		notificationManager = NotificationManagerCompat.from(this);
		// Clears any notification left from before this instance was created.
		deleteNotification();

		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra("notification", true);

		// Android 8.0 and later need a channel before a notification can be posted.
		if(Build.VERSION.SDK_INT >= 26)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
					NotificationManager.IMPORTANCE_DEFAULT);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(channel);
		}

		// FLAG_UPDATE_CURRENT keeps the extras of the latest intent, and FLAG_IMMUTABLE is
		// required on newer Android versions.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
		notificationBuilder.setContentTitle(getString(R.string.app_name));
		notificationBuilder.setContentIntent(pendingIntent);
		notificationBuilder.setContentText(getString(R.string.downloading));
		notificationBuilder.a(0);
		notificationBuilder.d(true);
		notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);

		try {
			client = HttpClient.getInstance();
		} catch (Exception e) {
			Logger.logException(e);
		}

		// The instance is published after the builder and client are set up, so the static helpers
		// only reach a ready service.
		instance = this;
		downloading.set(false);
		paused.set(false);
		errorShowed.set(false);
		emitServiceStartedEvent();
	}

	@Override
	public void onDestroy() {
		// Clearing instance first makes isStarted false before the final update and the destroyed
		// event.
		instance = null;
		stopTimer();
		emitServiceDestroyedEvent();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	/**
	 * Pausing stops running workers after their current read and keeps their files for a Range
	 * request; they then find nothing PENDING and end. Resuming turns PAUSED holders back to
	 * PENDING and starts workers again.
	 */
	public void pauseOrResumeDownloads() {
		paused.set(!paused.get());
		synchronized (downloadsQueue) {
			for (DownloadHolder download : downloadsQueue) {
				if (isPaused()) {
					if (download.getState() == DownloadHolder.State.PENDING ||
							download.getState() == DownloadHolder.State.DOWNLOADING)
						download.setState(DownloadHolder.State.PAUSED);
				} else if (download.getState() == DownloadHolder.State.PAUSED){
					download.setState(DownloadHolder.State.PENDING);
				}
			}
		}
		if(!isPaused())
			spinUpThreadsAndTimer();
	}

	public void restart(DownloadHolder download){
		download.reset();
		errorShowed.set(false);
		// A failed download is still counted in a batch that has not ended.
		if(!downloading.get())
			totalDownloads.incrementAndGet();
		// While paused, this resumes the whole queue rather than starting this download alone.
		if(paused.get()){
			pauseOrResumeDownloads();
		} else {
			downloading.set(true);
			spinUpThreadsAndTimer();
		}
	}

	/**
	 * Stops the service only when no batch is running or paused.
	 */
	public void stopIfNotActive(){
		if(!isDownloading() && !isPaused())
			stopSelf();
	}
}
