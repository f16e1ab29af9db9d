/*
 * Static wrappers around Android calls from API level 29, covering codec capability queries,
 * content and file thumbnails, blend mode constants, TLS ALPN and session tickets, view and
 * activity hooks, and typed foreground service start. Each method forwards its arguments straight
 * to the platform and checks no SDK version itself, so each may be called only on API 29 or later
 * devices.
 */
package app.image.fetch;

import android.app.Activity;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.media.MediaCodecInfo;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.net.ssl.SSLSockets;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Size;
import android.view.View;

import androidx.lifecycle.ReportFragment;

import com.pridenex.NativePlaybackService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public abstract class Api29Compat {
    /**
     * True when performancePoint's size and frame rate are at least those of other.
     */
    public static boolean covers(MediaCodecInfo.VideoCapabilities.PerformancePoint performancePoint, MediaCodecInfo.VideoCapabilities.PerformancePoint other) {
        return performancePoint.covers(other);
    }

    /**
     * frameRate is in frames per second.
     */
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint createPerformancePoint(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static boolean isHardwareAccelerated(MediaCodecInfo mediaCodecInfo) {
        return mediaCodecInfo.isHardwareAccelerated();
    }

    public static void noOp() {
    }

    /**
     * Blocks until the provider returns a bitmap sized to fit size, and throws IOException when no
     * thumbnail can be made, so call it off the main thread.
     */
    public static Bitmap loadThumbnail(ContentResolver contentResolver, Uri uri, Size size, CancellationSignal cancellationSignal) throws IOException {
        return contentResolver.loadThumbnail(uri, size, cancellationSignal);
    }

    public static BlendMode blendColorBurn() {
        return BlendMode.COLOR_BURN;
    }

    public static AssetFileDescriptor openTypedImage(ContentResolver contentResolver, Uri uri, Bundle bundle) throws FileNotFoundException {
        return contentResolver.openTypedAssetFile(uri, "image/*", bundle, null);
    }

    public static BlendMode blendSaturation() {
        return BlendMode.SATURATION;
    }

    /**
     * Callbacks fire only for this activity's lifecycle, not for every activity in the
     * application.
     */
    public static void registerLifecycleCallbacks(Activity activity, ReportFragment.LifecycleCallbacks callbacks) {
        activity.registerActivityLifecycleCallbacks(callbacks);
    }

    public static boolean isAlias(MediaCodecInfo mediaCodecInfo) {
        return mediaCodecInfo.isAlias();
    }

    /**
     * A null matrix removes any animation transform, so the view draws untransformed.
     */
    public static void clearAnimationMatrix(View view) {
        view.setAnimationMatrix(null);
    }

    public static BlendMode blendExclusion() {
        return BlendMode.EXCLUSION;
    }

    /**
     * Reference point of 1280x720 at 60 frames per second.
     */
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint defaultPerformancePoint() {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(1280, 720, 60);
    }

    /**
     * The media playback type must also be declared for this service in the manifest, or the
     * platform rejects the call.
     */
    public static void startForeground(NativePlaybackService nativePlaybackService, Notification notification) {
        // 4711 is the notification id. It must not be 0, and the same id updates this notification
        // later.
        nativePlaybackService.startForeground(4711, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }

    public static BlendMode blendHue() {
        return BlendMode.HUE;
    }

    /**
     * Decodes the image file at about the requested size, and throws IOException if it cannot be
     * read or decoded.
     */
    public static Bitmap createImageThumbnail(File file, Size size, CancellationSignal cancellationSignal) throws IOException {
        return ThumbnailUtils.createImageThumbnail(file, size, cancellationSignal);
    }

    public static Bitmap createVideoThumbnail(File file, Size size, CancellationSignal cancellationSignal) throws IOException {
        return ThumbnailUtils.createVideoThumbnail(file, size, cancellationSignal);
    }

    /**
     * Protocols are offered for ALPN in array order, with the most preferred first.
     */
    public static void setApplicationProtocols(SSLParameters parameters, String[] protocols) {
        parameters.setApplicationProtocols(protocols);
    }

    public static BlendMode blendColorDodge() {
        return BlendMode.COLOR_DODGE;
    }

    /**
     * Throws ClassCastException unless value is a PerformancePoint, for example an item of the raw
     * list from getSupportedPerformancePoints.
     */
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint castPerformancePoint(Object value) {
        return (MediaCodecInfo.VideoCapabilities.PerformancePoint) value;
    }

    public static boolean isVendor(MediaCodecInfo mediaCodecInfo) {
        return mediaCodecInfo.isVendor();
    }

    /**
     * Returns the ALPN protocol agreed for this socket, which is meaningful only after the
     * handshake has run.
     */
    public static String getApplicationProtocol(SSLSocket socket) {
        return socket.getApplicationProtocol();
    }

    public static BlendMode blendDifference() {
        return BlendMode.DIFFERENCE;
    }

    public static BlendMode blendMultiply() {
        return BlendMode.MULTIPLY;
    }

    /**
     * Raw list of PerformancePoint items, which is null when the codec publishes none.
     */
    public static List getSupportedPerformancePoints(MediaCodecInfo.VideoCapabilities videoCapabilities) {
        return videoCapabilities.getSupportedPerformancePoints();
    }

    public static BlendMode blendSoftLight() {
        return BlendMode.SOFT_LIGHT;
    }

    /**
     * Valid only for sockets where isSupportedSocket returns true; other sockets make the call
     * throw IllegalArgumentException.
     */
    public static void enableSessionTickets(SSLSocket socket) {
        SSLSockets.setUseSessionTickets(socket, true);
    }

    public static BlendMode blendHardLight() {
        return BlendMode.HARD_LIGHT;
    }

    public static boolean isSupportedSocket(SSLSocket socket) {
        return SSLSockets.isSupportedSocket(socket);
    }

    public static boolean isSoftwareOnly(MediaCodecInfo mediaCodecInfo) {
        return mediaCodecInfo.isSoftwareOnly();
    }
}
