/*
 * Thin static wrappers over Android platform and java.nio calls: broadcast receiver registration,
 * color and color space conversion, notification builders and channels, keyguard dismissal and
 * file channels. Each method other than noOp makes one platform call or field access and returns
 * its result unchanged. Notification builders and channels are paired by channel id, and a channel
 * must be created on the NotificationManager before a builder for that id can post anything.
 */
package app.audio;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorSpace;

import com.facebook.react.bridge.ReactApplicationContext;
import com.pridenex.LockScreenActivity;
import com.pridenex.NativePlaybackService;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;

public abstract class ApiWrappers {

    public static void registerReactReceiver(
            ReactApplicationContext context,
            NoisyAudioReceiver receiver,
            IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching this receiver.
        // Every register method here uses the same flag except registerReceiverWithFlags.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void registerMusicEventsReceiver(
            ReactApplicationContext context,
            BroadcastReceiver receiver,
            IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void registerLockScreenReceiver(
            LockScreenActivity activity,
            BroadcastReceiver receiver,
            IntentFilter filter) {
        // The receiver is registered on the activity itself, so it must be unregistered through
        // that same activity.
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static ColorSpace.Named displayP3Named() {
        return ColorSpace.Named.DISPLAY_P3;
    }

    public static int getColorMode(Configuration configuration) {
        return configuration.colorMode;
    }

    public static int colorToArgb(Color color) {
        return color.toArgb();
    }

    /**
     * Color.pack encodes the four float components and the color space into one long;
     * colorFromLong turns such a long back into a Color.
     */
    public static long packColor(float r, float g, float b, float a, ColorSpace space) {
        return Color.pack(r, g, b, a, space);
    }

    public static Notification.Builder createTelegramMusicBuilder(Context context) {
        // Uses the same channel id as createMusicChannel, so notifications from this builder
        // appear under that channel once it exists.
        return new Notification.Builder(context, "telegram_music");
    }

    public static Notification.Builder createPlaybackBuilder(NativePlaybackService service) {
        // Pairs with createPlaybackChannel through the shared channel id.
        return new Notification.Builder(service, "pridenex_native_playback");
    }

    public static NotificationChannel createPlaybackChannel() {
        // IMPORTANCE_LOW shows the notification without sound, while createMusicChannel uses
        // IMPORTANCE_DEFAULT.
        return new NotificationChannel("pridenex_native_playback", "Playback", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createMusicChannel(String name) {
        return new NotificationChannel("telegram_music", name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static Color colorFromInt(int value) {
        // The int is read as an sRGB ARGB color.
        return Color.valueOf(value);
    }

    public static Color colorFromLong(long value) {
        return Color.valueOf(value);
    }

    public static ColorSpace.Named srgbNamed() {
        return ColorSpace.Named.SRGB;
    }

    public static ColorSpace srgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    /**
     * outColorSpace is filled in by a BitmapFactory decode, so it only has meaning after a decode
     * has run with these options.
     */
    public static ColorSpace getOutColorSpace(BitmapFactory.Options options) {
        return options.outColorSpace;
    }

    public static ColorSpace colorSpaceOf(ColorSpace.Named named) {
        return ColorSpace.get(named);
    }

    /**
     * Any IOException from opening the file propagates to the caller.
     */
    public static SeekableByteChannel newByteChannel(Path path, OpenOption[] options) throws IOException {
        return Files.newByteChannel(path, options);
    }

    /**
     * Paths.get joins path with each element of more using the file system separator, so "a" and
     * ["b", "c"] give a/b/c.
     */
    public static Path pathOf(String path, String[] more) {
        return Paths.get(path, more);
    }

    public static void noOp() {
    }

    public static void requestDismissKeyguard(
            KeyguardManager keyguardManager,
            LockScreenActivity activity,
            KeyguardManager.KeyguardDismissCallback callback) {
        keyguardManager.requestDismissKeyguard(activity, callback);
    }

    public static void setLockscreenVisibility(NotificationChannel channel) {
        // VISIBILITY_PUBLIC lets the full notification content show on a secure lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void registerReceiverWithFlags(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // Unlike the other register methods, this one takes the export flag from the caller.
        context.registerReceiver(receiver, filter, flags);
    }

    public static void registerAudioEventReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void registerMultiActionReceiver(Context context, MultiActionReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void registerUsbPermissionReceiver(Context context, UsbPermissionReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void setColorMode(Configuration configuration, int mode) {
        // Mutates the passed Configuration in place and returns nothing.
        configuration.colorMode = mode;
    }

    public static void setPreferredColorSpace(BitmapFactory.Options options, ColorSpace space) {
        // Must be set before decoding; getOutColorSpace then reports the space the decoder
        // actually used.
        options.inPreferredColorSpace = space;
    }

    public static void startForegroundService(ReactApplicationContext context, Intent intent) {
        // The platform requires the started service to call startForeground soon after this call,
        // or the system stops it.
        context.startForegroundService(intent);
    }
}
