/*
 * Foreground service that shows a full-screen, non-focusable, non-touchable overlay window holding
 * the animation view, and later removes it. onCreate starts the ongoing notification and a handler
 * thread. onStartCommand reads display settings from the intent, refreshes the notification and
 * queues message 1 (show); onConfigurationChanged queues a re-show, and onDestroy queues a removal
 * and then quits the looper. showOverlay and removeOverlay run on that handler thread and share
 * overlayLayout and fieldView under one lock with the layout listener and configuration callback.
 * Any failure goes through handleError, which shows a toast on the main thread, removes the
 * overlay and leaves the foreground state.
 */
package com.tornemex.antsonscreenfunnyjoke.iants;

import compat.core.notification.ActionExtrasHelper;
import compat.core.notification.NotificationAction;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import app.overlay.OverlayLayoutListener;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class AntsInPhoneService extends Service {
    /**
     * Guards overlayLayout and fieldView, which are read and written from the handler thread, from
     * the main-thread configuration callback and from the layout listener.
     */
    public final Object lock = new Object();
    public FieldSurfaceView fieldView;
    public RelativeLayout overlayLayout;
    /**
     * Records whether startForeground has already run, which decides between startForeground and a
     * plain notify in showForegroundNotification.
     */
    public boolean foregroundStarted = false;
    /**
     * These defaults hold until onStartCommand sees intent extras; they are copied into the
     * animation view when it is created.
     */
    public int showDelayIndex = 1;
    public int showDelayValue = 5;
    public boolean transparentIcon = false;

    public int animalSize = 0; // default

    /**
     * Runs on the handler thread when message 1 arrives. On the first call it inflates the overlay
     * and adds it as a window; on later calls it resizes the existing window for the current
     * rotation. In both cases it may register a listener that shifts the view past the system bar.
     */
    public static void showOverlay(final AntsInPhoneService service) {
        int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        // Not focusable and not touchable, so input goes to whatever lies beneath; the layout
        // flags let the window extend past the screen bounds and under the system bars.
        int windowFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        final WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);

        if (windowManager == null) {
            service.handleError();
        } else {
            final Resources resources = service.getResources();
            // getIdentifier returns 0 when the platform has no such dimension, which sends the
            // code to the fallback estimate.
            final int identifier = resources.getIdentifier("status_bar_height", "dimen", "android");
            final int statusBarHeight;
            if (identifier > 0) {
                statusBarHeight = resources.getDimensionPixelSize(identifier);
            } else {
                // Fallback of 24 dp on API 23 and later or 25 dp before, rounded up; at density
                // 2.75 that gives ceil(66.0) = 66 px.
                statusBarHeight = (int) Math.ceil((Build.VERSION.SDK_INT >= 23 ? 24 : 25) * resources.getDisplayMetrics().density);
            }

            // Determine display orientation
            Display display = windowManager.getDefaultDisplay();
            Point displaySize = new Point();
            display.getSize(displaySize);
            Point realSize = getRealDisplaySize(windowManager);
            // delta between size and real screen size
            Point bordSize;
            // bordSize holds the size difference on the axis where the usable area is smaller than
            // the real screen, and the usable size on the other axis. Example: real 1080x2400 and
            // usable 1080x2274 give (1080, 126).
            if (displaySize.x < realSize.x) {
                bordSize = new Point(realSize.x - displaySize.x, displaySize.y);
            } else if (displaySize.y < realSize.y) {
                bordSize = new Point(displaySize.x, realSize.y - displaySize.y);
            } else {
                bordSize = new Point();
            }

            final Point fullSize = getRealDisplaySize(windowManager);

            boolean widthBorder;
            boolean heightBorder;
            // With (1080, 126), 126 < 1080, so the border is on the height. A landscape case, real
            // 2400x1080 and usable 2274x1080, gives (126, 1080) and a width border. Equal sizes
            // leave both flags false.
            if (bordSize.y <= 0 && bordSize.x <= 0) {
                widthBorder = false;
                heightBorder = false;
            } else if (bordSize.y < bordSize.x) {
                widthBorder = false;
                heightBorder = true;
            } else {
                widthBorder = true;
                heightBorder = false;
            }

            WindowManager.LayoutParams portraitParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, windowType,
                    windowFlags,
                    PixelFormat.TRANSLUCENT
            );
            portraitParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            portraitParams.width += widthBorder ? statusBarHeight * 5 : statusBarHeight * 2;
            portraitParams.height -= heightBorder ? statusBarHeight * 2 : 0;

            final WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, windowType,
                    windowFlags,
                    PixelFormat.TRANSLUCENT
            );
            // The window covers the whole real screen plus two status-bar heights on the border
            // axis; e.g. a height of 2400 with a 66 px bar becomes 2532.
            overlayParams.width = fullSize.x + (widthBorder ? statusBarHeight * 2 : 0);
            overlayParams.height = fullSize.y + (heightBorder ? statusBarHeight * 2 : 0);
            // BEHIND makes the window follow the orientation of the activity beneath it.
            overlayParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;

            synchronized (service.lock) {
                boolean attached = true;
                // The layout is inflated only when none exists; otherwise the existing window is
                // reused.
                if (service.overlayLayout == null) {
                    LayoutInflater inflater = (LayoutInflater) service.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    service.overlayLayout = (RelativeLayout) (
                            inflater != null ? inflater.inflate(R.layout.activity_ants, null) : null
                    );

                    if (service.overlayLayout != null) {
                        service.fieldView = (FieldSurfaceView) service.overlayLayout.findViewById(R.id.view_animalAnimation);

                        if (service.fieldView != null) {
                            // Settings are copied into the view before addView, so it starts with
                            // them.
                            service.fieldView.delayMode = service.showDelayIndex;
                            service.fieldView.delaySeconds = service.showDelayValue;
                            service.fieldView.setAntsSize(service.animalSize);

                            try {
                                // addView can fail with BadTokenException, for example when the
                                // platform refuses the overlay window type; this is reported as a
                                // failure instead of escaping.
                                windowManager.addView(service.overlayLayout, overlayParams);
                            } catch (WindowManager.BadTokenException e) {
                                attached = false;
                            }
                        } else {
                            attached = false;
                        }
                    } else {
                        attached = false;
                    }
                    // handleError calls removeOverlay, which takes the same lock again; Java
                    // monitors are reentrant, so this thread does not block itself. The return
                    // skips registering the listener.
                    if (!attached) {
                        service.handleError();
                        return;
                    }
                } else if (service.fieldView != null) {
                    // Margins go back to zero before the window is resized, so the listener
                    // measures the new offset from a clean start.
                    RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams) service.fieldView.getLayoutParams();
                    viewParams.topMargin = 0;
                    viewParams.leftMargin = 0;
                    service.fieldView.setLayoutParams(viewParams);
                    windowManager.updateViewLayout(service.overlayLayout, overlayParams);
                }
                // Shift the animation view once the overlay is laid out behind the navigation bar
                if (heightBorder || widthBorder) {
                    // heightBorder is passed as topAligned, so a height border shifts the view
                    // vertically and a width border shifts it horizontally.
                    service.overlayLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OverlayLayoutListener(service, heightBorder));
                }
            }
        }
    }

    /**
     * Stops the draw thread, detaches the window if it is showing and clears both fields, so the
     * next show inflates a new layout.
     */
    public void removeOverlay() {
        synchronized (this.lock) {
            if (this.overlayLayout != null) {
                // The view is looked up again from the layout instead of relying on the field.
                this.fieldView = (FieldSurfaceView) this.overlayLayout.findViewById(R.id.view_animalAnimation);

                if (this.fieldView != null) {
                    FieldSurfaceView.DrawThread worker = fieldView.drawThread;
                    if (worker != null) {
                        // Only the worker's running flag is cleared here; no join is done.
                        worker.running = false;
                    }
                }
                // The window is removed only while it is shown, and errors from removeView are
                // ignored. The fields below are cleared either way.
                if (this.overlayLayout.isShown()) {
                    this.overlayLayout.removeAllViews();
                    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    if (windowManager != null) {
                        try {
                            windowManager.removeView(this.overlayLayout);
                        } catch (Exception ignore) {
                        }
                    }
                }

                this.overlayLayout = null;
                this.fieldView = null;
            }

        }
    }

    /**
     * Runs on the HandlerThread created in onCreate, so overlay changes happen one at a time, in
     * the order they were queued.
     */
    public final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // 1 means show; any other code, such as the 0 sent by onDestroy, means remove.
            if (message.what != 1) {
                removeOverlay();
            } else {
                showOverlay(AntsInPhoneService.this);
            }
        }
    }

    /**
     * A toast needs a thread with a looper, so calls from the handler thread post it to the main
     * looper. stopForeground(true) also removes the notification, and clearing the flag makes the
     * next showForegroundNotification call startForeground again.
     */
    public final void handleError() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(this, getString(R.string.ants_service_error), Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AntsInPhoneService.this, AntsInPhoneService.this.getString(R.string.ants_service_error), Toast.LENGTH_SHORT).show();
                }
            });
        }
        removeOverlay();
        stopForeground(true);
        this.foregroundStarted = false;
    }

    /**
     * Both are set in onCreate and used by onStartCommand, onConfigurationChanged and onDestroy.
     */
    public Looper serviceLooper;
    public ServiceHandler handler;

    /**
     * Builds the ongoing, low-priority notification whose tap opens MainActivity with action
     * "fix_ants" and extra bundle.removeAnts set to true. On API 26 and later it first creates a
     * low-importance channel and uses that channel's id. The builder is filled from a plain
     * Notification object and then built along a branch chosen by API level.
     */
    public final Notification buildNotification() {
        String id = "miscellaneous";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Ants in Phone";
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Registering an existing channel id again does not create a second channel.
            NotificationChannel mChannel = new NotificationChannel("ants_channel", channelName, importance);
            final NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(
                            Context.NOTIFICATION_SERVICE);

            mNotificationManager.createNotificationChannel(mChannel);
            id = mChannel.getId();
        }

        ArrayList<NotificationAction> builderActions = new ArrayList<>();
        ArrayList<NotificationAction> wearActions = new ArrayList<>();
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        ArrayList<String> builderPeople = new ArrayList<>();

        // transparentIcon comes from the start intent's extras.
        if (this.transparentIcon) {
            notification.icon = R.drawable.transparent_icon;
        } else if (Build.VERSION.SDK_INT >= 21) {
            notification.icon = R.drawable.icon_notification;
        } else {
            notification.icon = R.mipmap.ic_launcher;
        }

        String titleString = getResources().getString(R.string.app_name);
        CharSequence contentTitle = titleString;
        // Title and text are cut to 5120 characters.
        if (contentTitle != null && titleString.length() > 5120) {
            contentTitle = titleString.subSequence(0, 5120);
        }

        String messageString = getResources().getString(R.string.top_bar_notification_msg);
        CharSequence contentText = messageString;
        if (contentText != null && messageString.length() > 5120) {
            contentText = messageString.subSequence(0, 5120);
        }

        Intent myIntent = new Intent(this, MainActivity.class);
        myIntent.setAction("fix_ants");
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        myIntent.putExtra("bundle.removeAnts", true);
        // FLAG_UPDATE_CURRENT with request code 0 makes a later call update the extras of the
        // existing PendingIntent instead of creating a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // FLAG_ONGOING_EVENT is what setOngoing reads below, so the notification is ongoing.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        ArrayList<Bundle> builderExtrasList = new ArrayList<>();
        Bundle builderExtras = new Bundle();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, id);
        } else {
            builder = new Notification.Builder(this);
        }
        {
            // Apart from the title, text, tap intent, icon, timestamp and ongoing flag, the values
            // copied from the notification object are its defaults, so the builder receives zeros
            // and nulls for them.
            builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel).setContent(notification.contentView).setTicker(notification.tickerText, null).setVibrate(notification.vibrate).setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS).setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0).setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults).setContentTitle(contentTitle).setContentText(contentText).setContentInfo(null).setContentIntent(contentIntent).setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setLargeIcon((Bitmap) null).setNumber(0).setProgress(0, 0, false);
            if (Build.VERSION.SDK_INT < 21) {
                builder.setSound(notification.sound, notification.audioStreamType);
            }
            // Low priority matches the channel's low importance on versions that have no channels.
            builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_LOW);
        }

        for (NotificationAction action : builderActions) {
            if (Build.VERSION.SDK_INT >= 20) {
                IconCompat iconCompat = action.icon;
                Notification.Action.Builder actionBuilder = (Build.VERSION.SDK_INT < 23) ? new Notification.Action.Builder((iconCompat == null) ? 0 : iconCompat.getResId(), null, null) : new Notification.Action.Builder((iconCompat != null ? iconCompat.toIcon() : null), null, null);

                Bundle actionExtras = new Bundle();
                actionExtras.putBoolean("android.support.allowGeneratedReplies", false);
                if (Build.VERSION.SDK_INT >= 24) {
                    actionBuilder.setAllowGeneratedReplies(false);
                }
                actionExtras.putInt("android.support.action.semanticAction", Notification.Action.SEMANTIC_ACTION_NONE);
                if (Build.VERSION.SDK_INT >= 28) {
                    actionBuilder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE);
                }
                if (Build.VERSION.SDK_INT >= 29) {
                    actionBuilder.setContextual(false);
                }
                actionExtras.putBoolean("android.support.action.showsUserInterface", false);
                actionBuilder.addExtras(actionExtras);
                builder.addAction(actionBuilder.build());
            } else {
                builderExtrasList.add(ActionExtrasHelper.addActionAndGetExtras(builder, action));
            }
        }

        // setShowWhen displays the timestamp set in notification.when.
        if (Build.VERSION.SDK_INT >= 19) {
            builder.setShowWhen(true);
            if (Build.VERSION.SDK_INT < 21 && !builderPeople.isEmpty()) {
                builderExtras.putStringArray("android.people", builderPeople.toArray(new String[builderPeople.size()]));
            }
        }
        if (Build.VERSION.SDK_INT >= 20) {
            builder.setLocalOnly(false).setGroup(null).setGroupSummary(false).setSortKey(null);
        }
        Bundle extras = null;
        if (Build.VERSION.SDK_INT >= 21) {
            // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
            builder.setCategory(null).setColor(Notification.COLOR_DEFAULT).setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(null).setSound(notification.sound, notification.audioAttributes);
            for (String person : builderPeople) {
                builder.addPerson(person);
            }

            if (wearActions.size() > 0) {
                extras = new Bundle();
                Bundle existingCarExtensions = extras.getBundle("android.car.EXTENSIONS");
                Bundle carExtensions = existingCarExtensions == null ? new Bundle() : existingCarExtensions;
                Bundle invisibleActions = new Bundle();
                for (int index = 0; index < wearActions.size(); index++) {
                    invisibleActions.putBundle(Integer.toString(index), ActionExtrasHelper.getBundleForAction(wearActions.get(index)));
                }
                carExtensions.putBundle("invisible_actions", invisibleActions);
                if (extras == null) {
                    extras = new Bundle();
                }
                extras.putBundle("android.car.EXTENSIONS", carExtensions);
                builderExtras.putBundle("android.car.EXTENSIONS", carExtensions);
            }
        }
        if (Build.VERSION.SDK_INT >= 24) {
            builder.setExtras(extras).setRemoteInputHistory((CharSequence[]) null);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setBadgeIconType(Notification.BADGE_ICON_NONE).setShortcutId(null).setTimeoutAfter(0).setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
            // On API 26 and later id is the channel id, so this always runs there: sound,
            // defaults, lights and vibration are cleared and the channel decides how the
            // notification alerts.
            if (!TextUtils.isEmpty(id)) {
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (Build.VERSION.SDK_INT >= 29) {
            builder.setAllowSystemGeneratedContextualActions(true);
            builder.setBubbleMetadata(null);
        }
        // API 20 falls to the last branch; below API 19 the extras are merged after build, adding
        // only keys the built notification does not already have.
        if (Build.VERSION.SDK_INT >= 26) {
            notification = builder.build();
        } else if (Build.VERSION.SDK_INT >= 24) {
            notification = builder.build();
        } else if (Build.VERSION.SDK_INT >= 21) {
            builder.setExtras(builderExtras);
            notification = builder.build();
        } else if (Build.VERSION.SDK_INT < 20) {
            if (Build.VERSION.SDK_INT >= 19) {
                SparseArray<Bundle> actionExtrasMap = ActionExtrasHelper.buildActionExtrasMap(builderExtrasList);
                if (actionExtrasMap != null) {
                    builderExtras.putSparseParcelableArray("android.support.actionExtras", actionExtrasMap);
                }
                builder.setExtras(builderExtras);
                notification = builder.build();
            } else {
                notification = builder.build();
                Bundle compatExtras = NotificationCompat.getExtras(notification);
                Bundle mergeBundle = new Bundle(builderExtras);
                for (String key : builderExtras.keySet()) {
                    if (compatExtras.containsKey(key)) {
                        mergeBundle.remove(key);
                    }
                }
                compatExtras.putAll(mergeBundle);
                SparseArray<Bundle> actionExtrasMap = ActionExtrasHelper.buildActionExtrasMap(builderExtrasList);
                if (actionExtrasMap != null) {
                    Bundle notificationExtras = NotificationCompat.getExtras(notification);
                    notificationExtras.putSparseParcelableArray("android.support.actionExtras", actionExtrasMap);
                }
            }
        } else {
            builder.setExtras(builderExtras);
            notification = builder.build();
        }

        // The foreground-service flag is added to the built notification.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

        return notification;
    }

    /**
     * The first call promotes the service with startForeground; later calls repost under the same
     * id 2048, replacing the content, e.g. after onStartCommand has changed transparentIcon.
     */
    public final void showForegroundNotification() {
        if (this.foregroundStarted) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(2048, buildNotification());
            }
        } else {
            startForeground(2048, buildNotification());
            this.foregroundStarted = true;
        }
    }

    @Override
    public void onDestroy() {
        // Removal is queued to the handler thread like every other overlay change, not run here.
        // The thread's looper quits after it, so the thread ends with the service.
        this.handler.sendEmptyMessage(0);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                serviceLooper.quit();
            }
        });
        stopForeground(true);
        this.foregroundStarted = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent or no extras the fields keep their current values; keys missing from the
        // extras fall back to 0, 15, false and 0.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                this.showDelayIndex = extras.getInt("antsinphone.showdelay.index", 0);
                this.showDelayValue = extras.getInt("antsinphone.showdelay.userValue", 15);
                this.transparentIcon = extras.getBoolean("antsinphone.transparent.icon", false);
                this.animalSize = extras.getInt("antsinphone.animal.size", 0);
            }
        }
        // The notification is refreshed after the extras are read, since the icon depends on them,
        // and only then is the show queued.
        showForegroundNotification();
        this.handler.sendEmptyMessage(1);
        // If the process is killed, the system restarts the service and delivers the last intent
        // again, so the same settings come back.
        return START_REDELIVER_INTENT;
    }

    /**
     * Returns the full screen size, system bars included. API 17 and later use getRealSize;
     * earlier versions call getRawWidth and getRawHeight through reflection, and if that fails the
     * point stays at (0, 0), which showOverlay treats as no border.
     */
    public static Point getRealDisplaySize(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(point);
        } else {
            try {
                Method getRawWidth = Display.class.getMethod("getRawWidth");
                Method getRawHeight = Display.class.getMethod("getRawHeight");
                point.x = (Integer) getRawWidth.invoke(display);
                point.y = (Integer) getRawHeight.invoke(display);
            } catch (Exception unused) {
            }
        }
        return point;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // overlayLayout is read under the lock because the handler thread writes it.
        synchronized (this.lock) {
            if (this.overlayLayout != null) {
                // A re-show is queued only while an overlay exists and only for landscape and
                // portrait. showOverlay recomputes the border axis and size for the new rotation.
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                        || configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.handler.sendEmptyMessage(1);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service enters the foreground as soon as it is created, before any command arrives.
        showForegroundNotification();
        // Overlay work runs on this thread at foreground priority, separate from the main thread;
        // its looper is quit by the runnable queued in onDestroy.
        HandlerThread handlerThread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_FOREGROUND);
        handlerThread.start();
        this.serviceLooper = handlerThread.getLooper();
        this.handler = new ServiceHandler(serviceLooper);
    }
}
