package com.nordelor.coolsms.ui.imageload;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Helper that handles loading and caching images from remote URLs.
 *
 * Requests must be made from the main thread, and all responses are delivered
 * to the main thread as well.
 */
public class ImageLoader {
	/**
	 * Responses that arrive within this window are delivered together in one main-thread pass.
	 */
	private int batchDelayMs = 100;

	/**
	 * RequestQueue for dispatching ImageRequest's onto.
	 */
	private final RequestQueue requestQueue;

	/**
	 * Interface for the cache implementation used by this ImageLoader.
	 */
	private final ImageCache cache;

	/**
	 * HashMap of Cache keys -> BatchedImageRequest used to track in-flight requests so
	 * that we can coalesce multiple requests to the same URL into a single network request.
	 */
	private final HashMap inFlightRequests = new HashMap();

	/**
	 * HashMap of the currently pending responses (waiting to be delivered).
	 */
	private final HashMap pendingBatches = new HashMap();

	/**
	 * Handler to the main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Runnable for in-flight response delivery.
	 */
	private Runnable dispatchRunnable;

	/**
	 * The last cache key, and the cache key for each requested url.
	 */
	private String lastKey = "";
	/**
	 * Maps each request URL to the cache key of its most recent get call, so a lookup by URL alone
	 * finds the bitmap at the last requested size.
	 */
	private HashMap keyMap = new HashMap();

	/**
	 * Simple cache adapter interface, used as an L1 cache before dispatch to Volley.
	 */
	public interface ImageCache {
		public Bitmap getBitmap(String key);

		public void putBitmap(String key, Bitmap bitmap);
	}

	/**
	 * Constructs a new ImageLoader.
	 * 
	 * @param queue
	 *         The RequestQueue to use for making image requests.
	 * @param imageCache
	 *         The cache to use as an L1 cache.
	 */
	public ImageLoader(RequestQueue queue, ImageCache imageCache) {
		requestQueue = queue;
		cache = imageCache;
	}

	/**
	 * Interface for callbacks regarding responses from the image loader.
	 */
	public interface ImageListener extends Response.ErrorListener {
		/**
		 * Listens on a bitmap response from a client.
		 * 
		 * @param response
		 *         Returned container from a successful or immediate-on-the-UI-thread response.
		 * @param isImmediate
		 *         True if this was called during {@link ImageLoader#get} rather than
		 *         from a callback from the requestQueue.
		 */
		public void onResponse(ImageContainer response, boolean isImmediate);
	}

	/**
	 * Container object for all of the data surrounding an image request.
	 */
	public class ImageContainer {
		/**
		 * The bitmap for the container, if it has been loaded.
		 */
		private Bitmap bitmap;

		/**
		 * Null marks a container created from a cache hit; cancelRequest ignores it and batch
		 * delivery skips it.
		 */
		private final ImageListener listener;

		/** The cache key that was associated with the request */
		private final String cacheKey;

		/** The request URL that was specified */
		private final String requestUrl;

		/**
		 * Constructs an ImageContainer object.
		 * 
		 * @param bitmap
		 *            The final bitmap (if it exists).
		 * @param requestUrl
		 *            The requested URL for this container.
		 * @param cacheKey
		 *            The cache key that identifies the requested URL for this container.
		 */
		public ImageContainer(Bitmap bitmap, String requestUrl,
				String cacheKey, ImageListener listener) {
			this.bitmap = bitmap;
			this.requestUrl = requestUrl;
			this.cacheKey = cacheKey;
			this.listener = listener;
		}

		/**
		 * Releases interest in the in-flight request (and cancels it if no one else is listening).
		 */
		public void cancelRequest() {
			// Cache-hit containers were never registered with a request, so there is nothing to
			// release.
			if (listener == null) {
				return;
			}

			PendingRequest request = (PendingRequest) inFlightRequests.get(cacheKey);
			if (request != null) {
				// Cancels the network request only when this was its last container.
				boolean canceled = request.removeContainer(this);
				if (canceled) {
					inFlightRequests.remove(cacheKey);
				}
			} else {
				// check to see if it is already batched for delivery.
				request = (PendingRequest) pendingBatches.get(cacheKey);
				if (request != null) {
					request.removeContainer(this);
					// Removing the last container drops the batch entry, so nothing is delivered
					// for it.
					if (request.containers.size() == 0) {
						pendingBatches.remove(cacheKey);
					}
				}
			}
		}

		/**
		 * Returns the bitmap associated with the request URL if it has been loaded,
		 * null otherwise.
		 */
		public Bitmap getBitmap() {
			return bitmap;
		}

		/**
		 * Returns the requested URL for this container.
		 */
		public String getRequestUrl() {
			return requestUrl;
		}
	}

	/**
	 * Issues a bitmap request with the given URL if that image is not available in the cache,
	 * and returns a bitmap container that contains all of the data relating to the request (as well
	 * as the default image if the requested image is not available).
	 * 
	 * @param requestUrl
	 *            The url of the remote image
	 * @param imageListener
	 *            The listener to call when the remote image is loaded
	 */
	public ImageContainer get(String requestUrl, ImageListener imageListener, boolean cacheInMemory,
			boolean shouldCache) {
		return get(requestUrl, imageListener, 0, 0, cacheInMemory, shouldCache);
	}

	/**
	 * Issues a bitmap request with the given URL if that image is not available in the cache,
	 * and returns a bitmap container that contains all of the data relating to the request (as well
	 * as the default image if the requested image is not available).
	 * 
	 * @param requestUrl
	 *            The url of the remote image
	 * @param imageListener
	 *            The listener to call when the remote image is loaded
	 * @param maxWidth
	 *            The maximum width of the returned image.
	 * @param maxHeight
	 *            The maximum height of the returned image.
	 * @return A container object that contains all of the properties of the request, as well as
	 *         the currently available image (default if remote is not loaded).
	 */
	public ImageContainer get(String requestUrl, final ImageListener imageListener, int maxWidth,
			int maxHeight, final boolean cacheInMemory, final boolean shouldCache) {

		// only fulfill requests that were initiated from the main thread.
		checkMainThread();

		// The key includes width and height, so the same URL at different sizes is cached and
		// fetched separately.
		final String cacheKey = buildCacheKey(requestUrl, maxWidth, maxHeight);
		lastKey = cacheKey;
		keyMap.put(requestUrl, lastKey);

		// Try to look up the request in the cache of remote images.
		Bitmap cachedBitmap = cache.getBitmap(cacheKey);
		if (cachedBitmap != null) {
			// Return the cached bitmap.
			ImageContainer container = new ImageContainer(cachedBitmap, requestUrl, null, null);
			// Delivered synchronously before get returns, so the listener runs before the caller
			// holds the returned container.
			imageListener.onResponse(container, true);
			return container;
		}

		// The bitmap did not exist in the cache, fetch it!
		ImageContainer imageContainer = new ImageContainer(null, requestUrl, cacheKey, imageListener);
		// Update the caller to let them know that they should use the default bitmap.
		imageListener.onResponse(imageContainer, true);

		// Check to see if a request is already in-flight.
		PendingRequest request = (PendingRequest) inFlightRequests.get(cacheKey);
		// Requests for the same key share one network call, and the new container receives the
		// result in the same batch.
		if (request != null) {
			// If it is, add this request to the list of listeners.
			request.addContainer(imageContainer);
			return imageContainer;
		}

		// The request is not already in flight. Send the new request to the network and
		// track it.
		Request newRequest =
				new ImageRequest(requestUrl, new Response.Listener() {
					@Override
					public void onResponse(Object bitmap) {
						deliverBitmap((Bitmap) bitmap);
					}

					public void deliverBitmap(Bitmap bitmap) {
						deliverResponse(cacheKey, bitmap, cacheInMemory);

					};
				}, maxWidth, maxHeight, Bitmap.Config.RGB_565, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						deliverError(cacheKey, error);
					}
				});

		// This only controls Volley's disk cache; storing in the ImageCache is governed by
		// cacheInMemory in deliverResponse.
		newRequest.setShouldCache(shouldCache);

		requestQueue.add(newRequest);
		// Volley posts results to the main thread, which is busy in this call, so the entry is in
		// place before deliverResponse can look it up.
		inFlightRequests.put(cacheKey,
				new PendingRequest(newRequest, imageContainer));
		return imageContainer;
	}

	/**
	 * Returns null when nothing is cached under the URL's last key. On a hit, it writes the bitmap
	 * through ImageStorage.saveBitmap and returns that path.
	 */
	public String getCacheBitmapFileName(String requestUrl, int maxWidth, int maxHeight) {
		String key = (String) keyMap.get(requestUrl);
		Bitmap mBitmap = cache.getBitmap(key);
		return mBitmap != null ? ImageStorage.saveBitmap(mBitmap) : null;

	}

	/**
	 * When the URL was never requested through this loader, the key is null.
	 */
	public Bitmap getCachedBitmap(String requestUrl) {
		String key = (String) keyMap.get(requestUrl);
		return cache.getBitmap(key);
	}

	/**
	 * Handler for when an image was successfully loaded.
	 * 
	 * @param cacheKey
	 *            The cache key that is associated with the image request.
	 * @param response
	 *            The bitmap that was returned from the network.
	 */
	private void deliverResponse(String cacheKey, Bitmap response, boolean mCache) {
		// Cache the image that was fetched.
		if (mCache) {
			// With mCache false, the bitmap still reaches the listeners, but later get calls fetch
			// it again.
			cache.putBitmap(cacheKey, response);
		}

		// Remove the request from the list of in-flight requests.
		PendingRequest request = (PendingRequest) inFlightRequests.remove(cacheKey);

		// Null when every container was cancelled before the response came.
		if (request != null) {
			// Update the response bitmap.
			request.result = response;

			// Send the batched response
			addToBatch(cacheKey, request);
		}
	}

	/**
	 * Handler for when an image failed to load.
	 * 
	 * @param cacheKey
	 *            The cache key that is associated with the image request.
	 */
	private void deliverError(String cacheKey, VolleyError error) {
		// Errors are never cached, so the next get for this key will retry.
		PendingRequest request = (PendingRequest) inFlightRequests.remove(cacheKey);

		if (request != null) {
			// update error Message.
			request.setError(error);

			// send the batched response
			addToBatch(cacheKey, request);
		}
	}

	/**
	 * Container class to hold pending image requests.
	 */
	private class PendingRequest {
		/** The request being tracked */
		private final Request request;

		/** The result of the request being tracked */
		private Bitmap result;

		/** error if any to deliver to the listeners */
		private VolleyError error;

		/** List of all of the active ImageContainers that are interested in the request */
		private final LinkedList containers = new LinkedList();

		/**
		 * Constructor
		 * 
		 * @param request
		 *            The request being tracked
		 * @param container
		 *            The ImageContainer of the person who initiated the request.
		 */
		public PendingRequest(Request request, ImageContainer container) {
			this.request = request;
			containers.add(container);
		}

		/**
		 * @param error
		 *            the error to set
		 */
		public void setError(VolleyError error) {
			this.error = error;
		}

		/**
		 * @return the error
		 */
		public VolleyError getError() {
			return error;
		}

		/** Add another ImageContainer to the list of existing ImageContainer. */
		public void addContainer(ImageContainer container) {
			containers.add(container);
		}

		/**
		 * Detatches the bitmap container from the request and cancels the request if no
		 * one is left listening.
		 * 
		 * @param container
		 *            The container to remove from the list
		 * @return True if the request was canceled, false otherwise.
		 */
		public boolean removeContainer(ImageContainer container) {
			// ImageContainer does not override equals, so removal matches this exact container.
			containers.remove(container);
			if (containers.size() == 0) {
				// Once cancelled, Volley does not deliver the response for this request.
				request.cancel();
				return true;
			}
			return false;
		}
	}

	/**
	 * Starts the runnable for batched delivery of responses if it is not already started.
	 * 
	 * @param cacheKey
	 *            The cacheKey of the response being delivered.
	 * @param request
	 *            The PendingRequest being delivered.
	 */
	private void addToBatch(String cacheKey, PendingRequest request) {
		// A key already waiting has its entry replaced. The dispatch runnable is posted only once
		// per window.
		pendingBatches.put(cacheKey, request);
		if (dispatchRunnable == null) {
			dispatchRunnable = new Runnable() {
				@Override
				public void run() {
					for (PendingRequest response : (Collection<PendingRequest>) pendingBatches.values()) {
						for (ImageContainer container : (LinkedList<ImageContainer>) response.containers) {

							// If one of the listeners has already cancelled this request, then we don't
							// want to call their callback.
							if (container.listener == null) {
								continue;
							}
							if (response.getError() == null) {
								// The bitmap is stored in each container before its listener runs,
								// so the listener can read it from the container.
								container.bitmap = response.result;
								container.listener.onResponse(container, false);
							} else {
								container.listener.onErrorResponse(response.getError());
							}
						}
					}
					// Cleared after the whole pass; responses that arrive later start a new
					// window.
					pendingBatches.clear();
					dispatchRunnable = null;
				}
			};
			// Post the runnable.
			mainHandler.postDelayed(dispatchRunnable, batchDelayMs);
		}
	}

	/**
	 * The maps above have no locking; confining all access to the main thread keeps them
	 * consistent.
	 */
	private void checkMainThread() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
		}
	}

	/**
	 * Creates a cache key for use with the L1 cache.
	 * 
	 * @param url
	 * @param maxWidth
	 * @param maxHeight
	 */
	public static String buildCacheKey(String url, int maxWidth, int maxHeight) {
		return new StringBuilder(url.length() + 12).append("#W").append(maxWidth)
				.append("#H").append(maxHeight).append(url).toString();
	}
}
