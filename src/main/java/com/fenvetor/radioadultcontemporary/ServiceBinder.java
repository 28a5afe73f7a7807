package com.fenvetor.radioadultcontemporary;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService return from onBind. It holds the service weakly,
 * so serviceRef.get() can give null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceRef;

  public ServiceBinder(T service) {
    serviceRef = new WeakReference<>(service);
  }
}
