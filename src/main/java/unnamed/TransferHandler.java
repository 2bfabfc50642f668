/*
 * Routes transfer results for tracked cache entries into cache writes, follow-up requests and
 * numbered events on the EventDispatcher. handleMessage is the main path: it finds the CacheEntry
 * for the message host in the shared ResourceCache and branches on the status code. Body parts go
 * through one PageDecoder under writeLock, and pages and image records are stored in the two
 * RecordBackedCache stores. Once the entry is stopped, links and Refresh headers found in the page are
 * queued through the loader and the TaskScheduler. dispatchEvent and dispatchEventMessage turn
 * dispatcher progress and error codes into listener events, and dispatchEventMessage can also
 * evict the entry. Component references are read once from CacheController at construction, and
 * expiryTime holds an expiry that the keep-alive methods push forward.
 */
package unnamed;

import java.util.Vector;

/**
 * writeLock and decoder belong to each instance, so the page decoder is shared only by calls
 * made on the same TransferHandler object.
 */
public final class TransferHandler {

    /**
     * Singleton instance of TransferHandler
     */
    private static TransferHandler instance;

    // Reference to dispatcher component
    private EventDispatcher eventNotifier;

    // Table of pending requests and their cache entries
    private ResourceCache taskTable;

    // Reference to ImageCache component
    private RecordBackedCache imageCache;

    // Reference to PageCache component
    private RecordBackedCache pageCache;

    // Reference to CacheController component
    private CacheController controller;

    // Reference to TaskScheduler component
    private TaskScheduler scheduler;

    // Loader used to queue follow-up requests
    private CacheListener loader;

    // Time at which this instance expires
    private long expiryTime;

    // Lock object for access to write methods
    private final Object writeLock = new Object();

    // Decoder used for all page writes
    private PageDecoder decoder;

    // Timeout added to the current time on each refresh
    private static long timeoutMillis = Settings.updateIntervalMs * 5 / 4;

    /**
     * Default constructor for TransferHandler class.
     */
    protected TransferHandler() {
        // Initialize the references to the other components
        this.controller = CacheController.getInstance();
        // The image store becomes imageCache, which only saveToCache writes to. The page store
        // becomes pageCache, which handleMessage fills when a status 55 page with content completes.
        this.imageCache = controller.store.imageCache;
        this.pageCache = controller.store.pageCache;
        this.scheduler = controller.scheduler;
        this.eventNotifier = controller.dispatcher;
        // taskTable is the controller's own ResourceCache reference, so its infoListByKey map,
        // lock, header records and entries are the same objects the controller holds.
        this.taskTable = controller.cacheStore;

        // Get the loader for follow-up requests
        this.loader = CacheListener.create();
        // The first expiry is set here. timeoutMillis is a quarter longer than
        // Settings.updateIntervalMs, and integer arithmetic multiplies before dividing: an
        // interval of 4000 ms gives 5000 ms, and 10 ms gives 12 ms.
        this.expiryTime = System.currentTimeMillis() + timeoutMillis;
    }

    /**
     * Initializes the instance of the TransferHandler class if necessary,
     * and returns a reference to the single instance of this class that
     * the application can use.
     *
     * @return the global application TransferHandler
     */
    protected static TransferHandler getInstance() {
        // Created on the first call and reused afterwards; the constructor reads every component
        // reference from CacheController.getInstance().
        if (TransferHandler.instance == null) {
            TransferHandler.instance = new TransferHandler();
        }
        return TransferHandler.instance;
    }

    /**
     * Refreshes the instance's timeout period
     */
    public final void refreshExpiry() {
        // Refresh the interval so as to prevent idle timeouts
        expiryTime = System.currentTimeMillis() + timeoutMillis;
    }

    /**
     * Keeps the instance open by refreshing its timeout value
     */
    public final void keepAlive() {
        // Same effect as refreshExpiry: expiryTime becomes now plus timeoutMillis, which
        // getExpiryTime then reports.
        refreshExpiry();
    }

    /**
     * Sets up a new interval before a timeout
     */
    public final void renew() {
        // Another alias of refreshExpiry, with the same effect on expiryTime.
        refreshExpiry();
    }

    /**
     * Accepts an incoming transfer task result and handles the event
     * @param incomingMessage Message sent by the RequestSender object
     * @param newDecoder <code>true</code> to start a new page decoder
     * @param lastPart <code>true</code> if this is the final part of the transfer
     */
    public final void handleMessage(final HttpMessage incomingMessage, boolean newDecoder, boolean lastPart) {
        // Declared outside the try so that the finally block can send the key with the 5009
        // message even when the failure happened early.
        String messageKey = null;
        CacheEntry requestInfo = null;
        // In the finally block this flag decides whether the entry is evicted from taskTable. It
        // is set for status 54, for closed or stopped entries, for status 55 failures, for
        // OutOfMemoryError and for any other non-Exception throwable.
        boolean forceRemove = false;

        // Whether the completion message still has to be sent
        boolean notifyDone = true;

        // Check for null message object value
        if (incomingMessage == null) {
            // Send message that this was null
            try {

                // Send shutdown message
                if (incomingMessage != null) eventNotifier.sendMessageWithExtra(5009, null, incomingMessage.getHost(), "", 5);
            } catch (final Exception insertError) {
                // Ignore any secondary exceptions
            }

            // Return immediately
            return;
        }

        // Every return inside this try still runs the finally block, so eviction and the 5009
        // message follow forceRemove and notifyDone as they stand at the return. A return taken
        // before notifyDone is cleared still sends 5009.
        try {
            // Get the original key this message references
            messageKey = incomingMessage.getUrl();

            // Check the original operation code for this task
            if (incomingMessage.isPrefetch()) {
                // Prefetched messages never reach the entry lookup. Status 55 stores the message
                // in taskTable under its url and posts event 801. Status 52 appends it to that
                // url's waiting list. In both cases the host's TransferRouter entry is removed, and
                // the finally block only sends 5009 because requestInfo is still null.
                if (incomingMessage.getKind() == 55) {
                    taskTable.putInfo(incomingMessage.getUrl(), incomingMessage);

                    // Fire events for this completion of a task
                    final String referer = incomingMessage.getHeader("Referer");
                    // The final url fills the title slot of event 801 and the Referer header fills
                    // the location slot; a missing header is passed on as null.
                    reportPrefetched(incomingMessage.getUrl(), incomingMessage.getHost(), incomingMessage.getFinalUrl(), referer);
                } else if (incomingMessage.getKind() == 52) {
                    // Queue this message under its url
                    final String url = incomingMessage.getUrl();
                    if (url != null) {
                        // Holding taskTable.infoLock makes lookup, append and put one step, so two
                        // messages for the same url cannot each create a new Vector and drop the
                        // other's element.
                        synchronized (taskTable.infoLock) {
                            Vector requests;
                            if (taskTable.infoListByKey.containsKey(url)) {
                                requests = (Vector) taskTable.infoListByKey.get(url);
                            } else {
                                requests = new Vector();
                            }
                            requests.addElement(incomingMessage);
                            // For a new list this put is what registers it. An existing list was
                            // already changed in place, and the put stores the same Vector again.
                            taskTable.infoListByKey.put(url, requests);
                        }
                    }
                }

                // Remove the cache entry for this page
                TransferRouter.getInstance().removeCache(incomingMessage.getHost());
                return;
            }

            // Find the corresponding entry for this request
            requestInfo = taskTable.findEntryByToken(incomingMessage.getHost());

            // Check if it is still recognized
            if (requestInfo == null) {
                // Remove the cache entry for this page
                TransferRouter.getInstance().removeCache(incomingMessage.getHost());
                // An unknown host means the entry is no longer tracked. Its TransferRouter entry is
                // dropped, and the finally block sends 5009 without touching taskTable.
                return;
            }

            // Find the corresponding task object for this request
            HttpMessage header = null;

            // Check if we prefer to remove it first
            if (lastPart) {
                // Remove the result used for this event now
                header = taskTable.removeHeader(incomingMessage.getKey());
            } else {
                // Return the last used result for this event
                header = taskTable.getHeader(incomingMessage.getKey());
            }

            // Check if we found an appropriate task for this message
            if (header == null) {
                // Check if we should terminate this transfer first
                if (incomingMessage.getKind() == 55 || incomingMessage.getKind() == 56 || incomingMessage.getKind() == 57) {
                    // A missing header record stops handling only for status 55, 56 and 57; other
                    // codes continue without one. On the final part removeHeader consumes the
                    // record, so a later message with the same key ends here.
                    return;
                }
            }

            // For an open entry, status 55 decodes the body, reports the size and completion, and
            // stores the page record when content arrived. A closed entry skips all of this and
            // goes straight to the closed and stopped checks below.
            if (incomingMessage.getKind() == 55) {
                // Check if this transfer is still alive
                if (!requestInfo.closed) {
                    // The request url becomes the entry referrer. saveToCache keys images with it,
                    // writeBody resolves form actions against it, and reportStopped sends it.
                    requestInfo.setReferrer(incomingMessage.getRequestUrl());

                    // Use either the raw body or the decoded body
                    byte[] pageContent;
                    // Stays 0 when both the decoded and the raw body are null. A zero size
                    // suppresses the partial-page report and the page store below.
                    long contentSize = 0;

                    // Put the body into the request info for processing
                    pageContent = (incomingMessage.getBody() != null) ? incomingMessage.getBody() : incomingMessage.getRawBody();

                    // Check if this is still not null
                    if (pageContent != null) {
                        // Get the length of the datastream
                        contentSize = pageContent.length;
                    }

                    // Store the state of the response page
                    requestInfo.state = incomingMessage.state;

                    // Write the body to the page
                    writeBody(requestInfo, pageContent, newDecoder, lastPart);

                    // Check for a completed transfer operation
                    if (requestInfo.finished) {
                        // Update timestamp for transfer expiry
                        requestInfo.renew();

                        // Prepare notification messages
                        final Vector sizeParams = new Vector(1);

                        // Add size of resource to parameter list
                        if (!requestInfo.pending) {
                            // Content length in whole kibibytes, truncated by integer division:
                            // 2047 bytes reports 1 and 1023 reports 0.
                            final long pageSize = incomingMessage.getContentLength() / 1024L;

                            // Populate remaining vector elements
                            sizeParams.addElement(String.valueOf(pageSize));

                            // Report the size of the transferred page
                            eventNotifier.postMessage(512, incomingMessage.getUrl(), incomingMessage.getHost(), sizeParams, 5);
                        }
                    }

                    // Report the page if it is still open
                    if (requestInfo != null && !requestInfo.closed) {
                        // Check for the last part of the page
                        if (lastPart) {
                            // Fire task complete event
                            eventNotifier.postMessage(514, requestInfo.key, requestInfo.token, null, 5);

                            // Check for a parsed document
                            if (requestInfo.state != 0 || requestInfo.document != null && requestInfo.document.elements != null && requestInfo.document.elements.count() > 0) {
                                // Both branches report the page, but a pending entry is stopped
                                // first. A page (state 0) with no elements instead goes through
                                // reportErrorCode with code 5008, which stops the entry and sends
                                // event 5013; other states are data, not records.
                                if (requestInfo.pending) {
                                    // Force task completion first
                                    requestInfo.stop(true);

                                    // Report action
                                    reportPage(requestInfo);
                                } else {
                                    // Report action
                                    reportPage(requestInfo);
                                }
                            } else {
                                // Report that nothing could be parsed
                                reportErrorCode(requestInfo, 5008);
                            }
                        } else if (contentSize > 0) {
                            // Report the partial page
                            reportPage(requestInfo);
                        }
                    }

                    // Log the completed transfer
                    if (Settings.enableLogging && !requestInfo.pending) {
                        // Event 515 needs logging enabled, an entry that is not pending, the final
                        // part, and a response that is not marked not-modified.
                        if (lastPart && !incomingMessage.isNotModified()) {
                            // Report this event via the EventDispatcher
                            eventNotifier.postMessage(515, requestInfo.key, requestInfo.token, null, 5);
                        }
                    }

                    // Store the received page
                    if (contentSize > 0) {
                        // Copy information from this instance
                        if (!requestInfo.pending) {
                            // Set the value of the referer (If set)
                            if (requestInfo.busy) {
                                // The referer is written to the store only for busy entries; a
                                // missing header is passed on as null.
                                final String referer = incomingMessage.getHeader("Referer");

                                // Update the current referer
                                controller.getStore().setReferrerUrl(requestInfo.key, referer);
                            }

                            // Store content of this page as a new resource
                            byte[] formData = null;

                            // Only store valid post data
                            if (incomingMessage.getRequestUrl().equalsIgnoreCase(incomingMessage.getFinalUrl())) {
                                // Post data becomes part of the key only when the request was not
                                // redirected, meaning the request url equals the final url
                                // ignoring case. Otherwise buildKey gets null post data.
                                formData = incomingMessage.getPostData();
                            }

                            // The entry key and the request url are captured before
                            // incomingMessage.release() so that buildKey can use them.
                            String pageKey = requestInfo.key;
                            final String requestUrl = incomingMessage.getRequestUrl();
                            incomingMessage.release();

                            // Create key for this resource
                            pageKey = CacheEntry.buildKey(pageKey, requestUrl, formData);

                            byte[] documentBytes = null;

                            // Check if the page has been initialized
                            if (requestInfo.document != null) {
                                // Get the encoded byte block
                                documentBytes = requestInfo.document.bytes;
                            }

                            // Check if we have stored another
                            UrlUtil pageRecord;
                            // copyEntry returns a record for the key or null. With null, a new
                            // kind 1 UrlUtil record carrying the decoded document bytes is stored
                            // permanently. Otherwise the returned record's state and value
                            // are overwritten with this response's values.
                            if ((pageRecord = pageCache.copyEntry(pageKey)) == null) {
                                // Create the temporary object
                                pageRecord = new UrlUtil((byte) 1, requestInfo.key, pageKey, incomingMessage.getRequestUrl(), documentBytes);
                                pageRecord.state = incomingMessage.state;

                                // Store information for this page
                                pageCache.putPermanent(pageRecord);
                            } else {
                                // Copy state information
                                pageRecord.state = incomingMessage.state;
                                pageRecord.value = documentBytes;
                            }
                        }
                    }
                }
            } else if (incomingMessage.getKind() == 52) {
                // A status 52 message with a known entry saves one image record, then falls
                // through to the closed and stopped checks.
                saveToCache(requestInfo, incomingMessage);
            } else {
                if (incomingMessage.getKind() == 54) {
                    // Status 54 stops the entry and marks it for eviction, then sends 1004 with
                    // the request url and a null second parameter. notifyDone is still true, so
                    // the finally block reports the failure, evicts the entry and also sends 5009.
                    forceRemove = true;
                    requestInfo.stop(true);

                    final Vector parameters = new Vector(2);
                    parameters.addElement(incomingMessage.getRequestUrl());
                    parameters.addElement(null);
                    eventNotifier.sendMessage(1004, messageKey, incomingMessage.getHost(), parameters, 5);
                    return;
                }
                if (incomingMessage.getKind() == 56) {
                    reportProgressHttp(requestInfo, incomingMessage, lastPart);
                    // Clearing notifyDone means progress messages never produce 5009. Since
                    // forceRemove stays false, the entry is not evicted, but the finally block
                    // still posts 518 if the final part stopped it.
                    notifyDone = false;
                    return;
                }
                if (incomingMessage.getKind() == 57) {
                    reportProgress(requestInfo, incomingMessage, lastPart);
                    notifyDone = false;
                    return;
                }
            }

            // A closed entry is evicted together with its resources, and the stores are flushed in
            // the finally block.
            if (requestInfo.closed) {
                forceRemove = true;
            }

            // An unmodified final part ends the transfer
            if (incomingMessage.isNotModified() && lastPart) {
                // A not-modified final part stops the entry. With logging on, event 517 carries
                // the item count twice.
                requestInfo.stop(true);
                if (Settings.enableLogging) {
                    final Vector itemCount = new Vector(2);
                    itemCount.addElement(String.valueOf(requestInfo.count));
                    itemCount.addElement(String.valueOf(requestInfo.count));
                    eventNotifier.postMessage(517, requestInfo.key, requestInfo.token, itemCount, 5);
                }
            }

            // A stopped entry is always evicted in the finally block. If it is still open, a
            // pending next-page URL is fetched once, and page details are sent as 1005 only when
            // processHtmlLinks queued no immediate request and no immediate task.
            if (requestInfo.getStopped()) {
                forceRemove = true;
                if (!requestInfo.closed) {
                    // Fetch a pending next page ahead of time
                    if (requestInfo.nextPageUrl != null && !requestInfo.pending) {
                        loader.prefetch(requestInfo.key, requestInfo.token, requestInfo.nextPageUrl, requestInfo.uri);
                        // Clearing nextPageUrl after fetching keeps a later stopped message for the
                        // same entry from submitting the form again.
                        requestInfo.nextPageUrl = null;
                    }

                    // Report the finished page if no links are pending
                    if (!processHtmlLinks(requestInfo)) {
                        // Event 1005 carries the entry title and its referrer.
                        final Vector pageDetails = new Vector(2);
                        pageDetails.addElement(requestInfo.title);
                        pageDetails.addElement(requestInfo.referrer);
                        eventNotifier.sendMessage(1005, messageKey, incomingMessage.getHost(), pageDetails, 5);
                    }
                }
            }

            // Reached only when no return was taken. From here on, 5009 can come only from early
            // returns or from caught failures.
            notifyDone = false;
        } catch (final Exception e) {
            // Soft exception
            if (incomingMessage != null && incomingMessage.getKind() == 55) {
                // Only status 55 failures stop the entry and report code 5009 through
                // reportErrorCode. If the failure came before the lookup, requestInfo is null and
                // reportErrorCode returns at once. An Exception with any other status leaves
                // forceRemove as it was.
                forceRemove = true;

                // Report the failed page
                reportErrorCode(requestInfo, 5009);
            }
        } catch (final OutOfMemoryError memoryError) {
            // Trigger GC procedures
            forceRemove = true;
            // After an OutOfMemoryError the store is asked to free memory, and the entry is marked
            // for eviction.
            CacheController.getInstance().getStore().tryFreeMemory(2, true);
        } catch (final Throwable severeError) {
            // System level exception, the entry is always removed
            forceRemove = true;
        } finally {
            // Errors raised during cleanup are swallowed, so a failing eviction or send never
            // leaves handleMessage.
            try {
                if (requestInfo != null) {
                    // Report failure
                    if (requestInfo.getStopped()) {
                        // Event 518 is posted whenever the entry is stopped at this point,
                        // whichever path stopped it.
                        reportStopped(requestInfo);
                    }

                    // Check if we should remove this anyway
                    if (forceRemove) {
                        // Check if it is closed
                        if (requestInfo.closed) {
                            // Remove the entry and force flush
                            taskTable.evictEntry(requestInfo, true);
                            // Flushing right after evicting with resources writes the store
                            // changes for the closed entry.
                            controller.getStore().flushStores();
                        } else {
                            // Remove only the entry and not resources
                            taskTable.evictEntry(requestInfo, false);
                        }
                    }
                }

                // Send shutdown message
                if (notifyDone && incomingMessage != null) eventNotifier.sendMessageWithExtra(5009, messageKey, incomingMessage.getHost(), "", 5);
            } catch (final Exception removeError) {
                // Ignore secondary exceptions
            }
        }

        // Yield before proceeding
        try {
            // The pause runs only when the try block ends without a return, either normally or
            // after a caught throwable; every early return skips it.
            Thread.sleep(5);
        } catch (final InterruptedException interruptError) {
            // Ignore any interruption to this function
        }
    }

    /**
     * Stores one image record for a page under a key built from the entry key and its referrer
     * with no post data. It then raises the entry's item count and announces the image to
     * listeners.
     */
    private void saveToCache(final CacheEntry info, final HttpMessage message) {
        final String groupKey = CacheEntry.buildKey(info.key, info.referrer, null);

        // checksum stays 0 when the header is absent or empty. A non-numeric value, or one outside
        // -32768 to 32767 such as 40000, makes Short.parseShort throw NumberFormatException.
        // handleMessage catches it, and because the status is not 55 only the 5009 message
        // follows.
        short checksum = 0;
        String checksumText;

        // Read the checksum value
        if ((checksumText = message.getHeader("wImgCacheFNV")) != null && checksumText.length() > 0) {
            // Parse the decimal checksum string
            checksum = Short.parseShort(checksumText);
        }

        // Write new image record into the cache
        imageCache.createEntry(groupKey, message.url, checksum, message.data);

        // Keep track of how many items this page has
        info.count++;

        // Show results for logging purposes only
        if (Settings.enableLogging) {
            // With logging on, event 516 carries the updated count twice.
            final Vector itemCount = new Vector(2);

            // Add image details to the resource list
            itemCount.addElement(String.valueOf(info.count));
            itemCount.addElement(String.valueOf(info.count));

            // Report this event via the EventDispatcher
            eventNotifier.postMessage(516, info.key, info.token, itemCount, 5);
        }

        // Update the model
        final Vector imageParams = new Vector(3);
        // Event 101 gives listeners the image name and the count twice; the count is already
        // raised, so the first image reports 1.
        imageParams.addElement(message.url);
        imageParams.addElement(String.valueOf(info.count));
        imageParams.addElement(String.valueOf(info.count));

        // Send to listeners
        eventNotifier.sendMessage(101, info.key, info.token, imageParams, 5);
    }

    /**
     * Handles status 57 progress for an open entry. It posts 712 with received and total sizes in
     * whole KiB, and on the final part also stops the entry and posts 713. The received data is
     * then forwarded as event 105. For example, bytesReceived 5000 and contentLength 20480 report 4
     * and 20.
     */
    private void reportProgress(final CacheEntry info, final HttpMessage message, final boolean finished) {
        // Check if we have already finished
        if (info.closed) {
            // Do not allow event to report progress
            return;
        }

        // Get the size to report on
        final long contentSize = message.bytesReceived / 1024L;
        final long totalSize = message.contentLength / 1024L;

        // Prepare notification messages
        final Vector sizes = new Vector(2);

        // Add size of resource to parameter list
        sizes.addElement(String.valueOf(contentSize));
        sizes.addElement(String.valueOf(totalSize));

        // Report current progress
        eventNotifier.postMessage(712, info.key, info.token, sizes, 5);

        // Check for a finished transfer operation
        if (finished) {
            // Stop the transfer, all done!
            info.stop(true);

            // Report connection closed info
            eventNotifier.postMessage(713, info.key, info.token, sizes, 5);
        }

        // The entry's lastPart field carries the finished flag and its key carries the message
        // key, as listeners of event 105 receive them.
        final ResourceEntry content = new ResourceEntry();

        // Copy content for viewing
        content.data = message.data;
        content.lastPart = finished;
        content.key = message.key;

        // Prepare notification messages
        final Vector attachment = new Vector(3);
        attachment.addElement(content);

        // Send the content to listeners
        eventNotifier.sendMessage(105, info.key, info.token, attachment, 5);
    }

    /**
     * Same flow as reportProgress but for status 56: events 602 and 603 for size and completion,
     * and 102 for the content.
     */
    private void reportProgressHttp(final CacheEntry info, final HttpMessage message, final boolean finished) {
        // Check if we have already finished
        if (info.closed) {
            // Do not allow event to report progress
            return;
        }

        // Get the size to report on
        final long contentSize = message.bytesReceived / 1024L;
        final long totalSize = message.contentLength / 1024L;

        // Prepare notification messages
        final Vector sizes = new Vector(2);

        // Add size of resource to parameter list
        sizes.addElement(String.valueOf(contentSize));
        sizes.addElement(String.valueOf(totalSize));

        // Report current progress
        eventNotifier.postMessage(602, info.key, info.token, sizes, 5);

        // Check for a finished transfer operation
        if (finished) {
            // Stop the transfer, all done!
            info.stop(true);

            // Report connection closed info
            eventNotifier.postMessage(603, info.key, info.token, sizes, 5);
        }

        // Filled the same way as in reportProgress: data, the finished flag as lastPart, and the
        // message key as key.
        final ResourceEntry content = new ResourceEntry();

        // Copy content for viewing
        content.data = message.data;
        content.lastPart = finished;
        content.key = message.key;

        // Prepare notification messages
        final Vector attachment = new Vector(3);
        attachment.addElement(content);

        // Send the content to listeners
        eventNotifier.sendMessage(102, info.key, info.token, attachment, 5);
    }

    // Method for receiving events from the dispatcher
    public final void dispatchEvent(int command, final HttpMessage request, final Vector params) {

        // Check for null value
        if (request == null) return;

        // The event is dropped unless taskTable still holds a header record for the request key
        // and an entry for its host. getHeader leaves the record in place, unlike
        // dispatchEventMessage, which consumes it.
        CacheEntry requestInfo;

        // Ignore requests that are no longer known
        if (taskTable.getHeader(request.key) == null) return;

        // Find the entry for this request
        if ((requestInfo = taskTable.findEntryByToken(request.host)) == null) return;

        final int statusCode = request.kind;

        // Translate the event code
        switch (command) {
            // 5000 and 5002 pass only for status 55, becoming 511 and 512. 5001 always becomes
            // 701, 5003 is always dropped, and any other code is posted unchanged. For example,
            // 5000 with status 56 returns without posting.
            case 5000:
                if (statusCode == 55) {
                    command = 511;
                    break;
                }
                return;
            case 5001:
                command = 701;
                break;
            case 5002:
                if (statusCode == 55) {
                    command = 512;
                    break;
                }
                return;
            case 5003:
                return;
            default:
                break;
        }

        // Skip closed entries
        if (requestInfo.closed) return;

        // Report progress
        eventNotifier.postMessage(command, request.url, request.host, params, 5);
    }

    // Method for receiving info from the dispatcher
    public final void dispatchEventMessage(final int command, final HttpMessage request, final String detail) {

        // Check for null value
        if (request == null) return;

        // removeHeader both checks and consumes the header record, so a second error message for
        // the same key is ignored.
        CacheEntry requestInfo;

        // Ignore requests that are no longer known
        if (taskTable.removeHeader(request.key) == null) return;

        // Find the entry for this request
        if ((requestInfo = taskTable.findEntryByToken(request.host)) == null) return;

        // Map the network errors to a single event
        int event = command;
        switch (command) {
            // Codes 6000 to 6004 are all reported as 5001; other codes pass through unchanged.
            case 6000:
            case 6001:
            case 6002:
            case 6003:
            case 6004: {
                event = 5001;
            }
            break;
            default:
                break;
        }

        final int statusCode = request.kind;

        // Verify which task lead to this error event
        switch (statusCode) {
            // Check for failed content download
            case 55:
                // Status 55 stops the entry and sends an error text. A non-negative
                // request.errorCode replaces the mapped code: command 6002 with errorCode -1
                // reports 5001, and with errorCode 404 it reports 404.
                int reportedCode = event;

                // Check if we have a custom error code as well
                if (request.errorCode >= 0) {
                    reportedCode = request.errorCode;
                }

                // Report failure with the resulting code
                reportErrorCode(requestInfo, reportedCode);
                break;
            default:
                break;
        }

        // Report the event
        eventNotifier.sendMessageWithExtra(event, request.url, request.host, detail, 5);

        // Reads the stopped field directly, so an entry stopped by reportErrorCode just above also
        // gets event 518.
        if (requestInfo.stopped) {
            reportStopped(requestInfo);
        }

        // Remove the entry for transfers and stopped entries
        if (statusCode == 55 || statusCode == 56 || statusCode == 57 || requestInfo.stopped) {
            // Transfers with status 55, 56 or 57 and stopped entries are evicted with their
            // resources, here without the flushStores call that handleMessage makes.
            taskTable.evictEntry(requestInfo, true);
        }
    }

    /**
     * Writes the specified bytes to the page referenced by this
     * CacheEntry object
     * @param requestInfo The entry to use for writing
     * @param contentBlock The byte block to write
     * @param newDecoder <code>true</code> to start a new decoder
     * @param lastPart <code>true</code> if this is the last part of the page
     */
    private void writeBody(final CacheEntry requestInfo, final byte[] contentBlock, final boolean newDecoder, final boolean lastPart) {
        // Check synchronize protection
        synchronized (writeLock) {
            // Create a new decoder if needed
            if (decoder == null || newDecoder || requestInfo.document == null) {
                // Check with the page object first
                if (requestInfo.document == null) {
                    // Create a new buffer object for the new content
                    requestInfo.document = new DataBlock();
                }

                // A new decoder is built when none exists, when newDecoder is true or when the
                // entry has no document yet (its first page part may follow its images, which created
                // the group). Otherwise the decoder from an earlier call is reused with its parse
                // position and keeps the entry and document it was built with. A null document is
                // created first, so appendData below always has a target.
                decoder = new PageDecoder(requestInfo, requestInfo.document, CacheController.getInstance().enabled);
            }

            // Append the new data to the end of the block
            requestInfo.document.appendData(contentBlock);

            // Decode the data received so far
            decoder.parseRecords(requestInfo.document.bytes);

            // Check if this is the last part of the page
            if (lastPart) {
                // The last part marks the entry finished and resolves any next page address the
                // decoder found against the entry referrer. The result goes into nextPageUrl, which
                // handleMessage submits once the entry is stopped.
                requestInfo.finished = true;

                // Check for a parsed next page address
                if (decoder.nextPageUrl != null) {
                    // Attach the destination url for the form action
                    requestInfo.nextPageUrl = UrlUtil.resolve(decoder.nextPageUrl, requestInfo.referrer);
                }
            }

            // Check if this is the end of transmission
            if (lastPart) {
                // Mark the specified transfer as completed
                requestInfo.finished = true;

                // Reset some values for the next step
                decoder.headerParsed = false;
                // Resetting headerParsed and dataOffset lets the reused decoder start on a fresh
                // document when the next call passes newDecoder false.
                decoder.dataOffset = 0;
            }
        }
    }

    /**
     * Reports a CacheEntry to the listeners
     * @param info The Entry object to process
     */
    protected final void reportPage(final CacheEntry info) {
        // Skip closed entries
        if (info.closed) return;

        // Parse the document now
        if (info.finished) {
            // parseEvents runs only for finished entries, so partial pages are reported without
            // it.
            info.parseEvents();
        }

        // Prepare notification messages
        final Vector params = new Vector(2);

        // Create the page description
        final FormDescriptor page = new FormDescriptor();

        // Setup basic parameters
        page.document = info.document;
        // Event 104 carries the document, state, title, uri, referrer and stopped flag, and the
        // entry charset, which parseRefreshHeaders fills from a Content-Type header when it is null.
        page.state = info.state;
        page.title = info.title;
        page.uri = info.uri;
        page.referrer = info.referrer;
        page.charset = info.charset;
        page.stopped = info.stopped;

        // Add the page to the parameter list
        params.addElement(page);

        // Inform listeners about the page
        eventNotifier.sendMessage(104, info.key, info.token, params, 5);
    }

    // Reports an answer fetched ahead of time
    protected final void reportPrefetched(final String url, final String host, final String title, final String location) {

        // Prepare notification messages
        final Vector attributes = new Vector(2);

        // Add any extra parameter values
        attributes.addElement(title);
        // The title and location go in as the two parameters; either may be null.
        attributes.addElement(location);

        // Posted as event 801 with the url as the key and the host value in the second slot.
        eventNotifier.postMessage(801, url, host, attributes, 5);
    }

    // Reports a stopped entry
    protected final void reportStopped(final CacheEntry info) {
        // Create notification message
        final Vector parameters = new Vector(1);

        // Add any extra parameter values
        parameters.addElement(info.referrer);

        // Event 518 carries only the entry referrer.
        eventNotifier.postMessage(518, info.key, info.token, parameters, 5);
    }

    /**
     * Adds links embedded in the content of the specified entry
     * object to the download queue
     *
     * @param info The Entry object to process
     * @return <code>true</code> if a request was queued or an immediate task was scheduled,
     * <code>false</code> otherwise
     */
    private boolean processHtmlLinks(final CacheEntry info) {
        // Check if this is an active task
        if (info == null) return false;

        // result turns true when an immediate load is queued or an enabled task is enqueued;
        // handleMessage sends 1005 only when it stays false.
        Object tag;
        boolean result = false;

        // The list of follow links
        final Vector items = new Vector(1);

        // With no actions nothing is queued and result stays false, but Refresh headers are still
        // parsed below.
        if (info.actions != null && info.actions.size() > 0) {
            // Default base URL
            String baseUrl = "http://home.example/";

            // Update if a base URL was available
            if (info != null && info.uri != null) {
                // Relative links resolve against the entry uri, or against the fixed default base
                // when the uri is null.
                baseUrl = info.uri;
            }

            // Process every tag in this task
            for (int index = 0; index < info.actions.size(); index++) {
                // Get tag information
                String linkUrl = null;
                tag = info.actions.elementAt(index);

                // Check if the value was a Tag
                if (tag instanceof Tag) {
                    // Cast the value
                    final Tag metaTag = (Tag)tag;

                    // Check event type
                    switch (metaTag.kind) {
                        // A kind 1 tag with flags 1 becomes a scheduled task whose message is the
                        // tag name resolved against the base; names starting with # are skipped.
                        // Other flag values are ignored.
                        case 1: {
                            final int updateInterval = info.interval;

                            // Verify action data
                            switch (metaTag.flags) {
                                case 1: {
                                    // Add package as job
                                    final StringTable refreshTask = new StringTable(metaTag.hashCode(), (byte) 1, updateInterval * 100, 1, CacheListener.create());

                                    // Setup module properties
                                    refreshTask.key = info.key;
                                    // The tag hash becomes the task id and interval times 100 the
                                    // third argument. Interval 5 gives 500 and enables the task
                                    // because it is under 10; interval 20 gives 2000 and leaves it
                                    // disabled.
                                    refreshTask.token = info.token;

                                    // Populate the remaining module properties
                                    if (!metaTag.url.startsWith("#")) {
                                        // Set the connection url for this task
                                        refreshTask.targetUrl = UrlUtil.resolve(metaTag.url, baseUrl);
                                        refreshTask.referer = info.uri;

                                        // Enable this task
                                        if (updateInterval < 10) refreshTask.immediate = true;

                                        // Request the payload of these tags
                                        items.addElement(refreshTask);
                                    }
                                }
                                break;
                            }
                        }
                        break;

                        // A kind 2 tag with flags 1 is loaded at once through the loader with
                        // Referer set to the base, and this always sets result.
                        case 2: {
                            switch (metaTag.flags) {
                                case 1: {
                                    final HttpMessage messageObj = new HttpMessage(55, UrlUtil.resolve(metaTag.url, baseUrl), null);
                                    messageObj.setHeader("Referer", baseUrl);

                                    // Queue the request for future processing
                                    loader.load(info.key, messageObj, true, true);

                                    result = true;
                                }
                                break;
                            }
                        }
                        break;
                    }
                } else if (tag instanceof HtmlLink) {
                    // An HtmlLink with an href becomes a scheduled task built like the kind 1
                    // tags. Its primary or secondary url is then loaded at once, depending on the
                    // entry's loaded flag.
                    final HtmlLink webLink = (HtmlLink)tag;

                    // Add this URL to the list of links to process
                    if (webLink.href != null) {
                        final int updateInterval = info.interval;

                        // Add package as job
                        final StringTable refreshTask = new StringTable(webLink.hashCode(), (byte) 1, updateInterval * 100, 1, CacheListener.create());

                        // Setup module properties
                        refreshTask.key = info.key;
                        // An href starting with # triggers a break that leaves the for loop, not a
                        // switch, so the remaining actions are skipped and then discarded by
                        // removeAllElements.
                        refreshTask.token = info.token;

                        // An anchor link stops the scan of the remaining actions
                        if (webLink.href.startsWith("#")) break;

                        // Set the connection url for this task
                        refreshTask.targetUrl = UrlUtil.resolve(webLink.href, baseUrl);
                        refreshTask.referer = info.uri;

                        // Enable this task
                        if (updateInterval < 10) refreshTask.immediate = true;

                        // Request the payload of these tags
                        items.addElement(refreshTask);
                    }

                    // Pick the link that matches the loaded state
                    if (webLink.primaryUrl != null && !info.loaded) {
                        // primaryUrl is used before the entry is loaded and secondaryUrl after. If
                        // the chosen one is null or empty, the loop continues without a load.
                        linkUrl = webLink.primaryUrl;
                    } else if (webLink.secondaryUrl != null && info.loaded) {
                        linkUrl = webLink.secondaryUrl;
                    }

                    // Check if we have a valid link to work with
                    if (linkUrl != null && linkUrl.length() > 0) {
                        // The second emptiness check catches a resolve that returns null or an
                        // empty string.
                        linkUrl = UrlUtil.resolve(linkUrl, baseUrl);
                    } else {
                        continue;
                    }

                    // Check if we have a valid link to work with
                    if (linkUrl == null || linkUrl.length() <= 0) continue;

                    // Create a valid HTTP request from the raw data
                    final HttpMessage messageObj = new HttpMessage(55, linkUrl, null);
                    messageObj.setHeader("Referer", baseUrl);

                    // Queue the request for future processing
                    loader.load(info.key, messageObj, true, true);

                    // Any immediate load sets result, so handleMessage will not send 1005 for this
                    // page.
                    result = true;
                }
            }

            // Remove all the elements, so we can save memory
            info.actions.removeAllElements();

            // Check for gathered links that need processing
            if (items.size() > 0) {
                // Every collected task is enqueued whether or not it is immediate. result turns true
                // only for immediate ones, so tasks with an interval of 10 or more do not by
                // themselves hold back 1005.
                for (int index = 0; index < items.size(); index++) {
                    // Update link info
                    final StringTable refreshInfo = (StringTable) items.elementAt(index);

                    // Check if this is an enabled connection
                    if (refreshInfo.immediate) {
                        result = true;
                    }

                    // Queue each link for processing
                    scheduler.enqueue(refreshInfo);
                }
            }
        }

        // Parse the headers of the page
        parseRefreshHeaders(info);

        // Return result value
        return result;
    }

    /**
     * Every metaList entry is cast to XMLParameter; any other element type throws ClassCastException,
     * which reaches handleMessage's catch. Content-Type supplies the entry charset, and
     * each valid Refresh header is scheduled as a task.
     */
    private void parseRefreshHeaders(final CacheEntry info) {
        if (info.document == null || info.document.metaList == null) {
            return;
        }

        // Check the headers of this page
        for (int index = 0; index < info.document.metaList.size(); index++) {
            // Get the individual header object
            final XMLParameter headerInfo = (XMLParameter)info.document.metaList.elementAt(index);

            // Verify content-type headers
            if ("Content-Type".equalsIgnoreCase(headerInfo.name)) {
                // Extract charset information from the header value
                String charsetInfo = null;
                final String headerValue = headerInfo.value;
                if (headerValue != null) {
                    final String lowerValue = headerValue.toLowerCase();
                    final String parameterName = "charset=";
                    final int parameterIndex = lowerValue.indexOf(parameterName);
                    // charset= must start after position 0. For text/html; charset=UTF-8 the index
                    // is 11, the value starts at 19 and runs to the end, giving UTF-8. The index
                    // is searched in the lowercase copy but used on the original value.
                    if (parameterIndex > 0) {
                        final int valueStart = parameterIndex + parameterName.length();
                        int valueEnd = headerValue.indexOf(';', valueStart);
                        if (valueEnd < 0) {
                            valueEnd = headerValue.length();
                        }
                        charsetInfo = headerValue.substring(valueStart, valueEnd).trim();
                        if (charsetInfo.length() <= 0) {
                            charsetInfo = null;
                        }
                    }
                }

                // A charset never replaces one that is already set; the first one found wins.
                if (charsetInfo != null) {
                    // Keep an already known charset
                    if (info.charset == null) info.charset = charsetInfo.trim();
                }
            } else if ("Refresh".equalsIgnoreCase(headerInfo.name)) {
                // Parse the refresh values
                if (headerInfo.value == null) continue;

                // Store the temporary request URL value
                String refreshUrl = null;

                // Split into multiple parameters
                final String[] parameters = ByteUtil.split(headerInfo.value, ";");

                // If the split yields 5 and url=next.html, the interval becomes 5000 ms and the
                // url next.html. A first part that Integer.parseInt rejects skips the whole
                // header.
                int updateInterval = 0;

                // Check if any parameters were found
                if (parameters.length > 0) {
                    try {
                        // Attempt to parse the refresh interval
                        updateInterval = Integer.parseInt(parameters[0]);

                        // Update to millis
                        updateInterval *= 1000;
                    } catch (final NumberFormatException parserError) {
                        // Invalid refresh header value
                        continue;
                    }
                }

                // Parse second attribute now
                if (parameters.length >= 2) {
                    String extractedUrl = null;

                    // Make sure we have a non-null second element here
                    if (null != parameters[1]) {
                        extractedUrl = parameters[1].trim();

                        // Strip the "url=" prefix
                        if (ByteUtil.hasPrefix(extractedUrl, "url=")) {
                            extractedUrl = extractedUrl.substring(4);
                        }

                        // Check if we have found something worth trying
                        if (extractedUrl != null && extractedUrl.length() > 0) {
                            // An empty url, a null second part or a missing second part falls back
                            // to the entry referrer.
                            refreshUrl = extractedUrl;
                        } else {
                            // Fall back to the referrer
                            refreshUrl = info.referrer;
                        }
                    } else {
                        // Fall back to the referrer
                        refreshUrl = info.referrer;
                    }
                } else {
                    // Fall back to the referrer
                    refreshUrl = info.referrer;
                }

                // The interval goes in as milliseconds here, unlike the interval times 100 used in
                // processHtmlLinks. A header with no parts gives 0.
                final StringTable refreshTask = new StringTable(headerInfo.hashCode(), (byte) 1, updateInterval, 1, CacheListener.create());

                // Setup module properties
                refreshTask.key = info.key;
                refreshTask.token = info.token;

                // Populate the remaining module properties
                refreshTask.targetUrl = UrlUtil.resolve(refreshUrl, (info != null && info.uri != null) ? info.uri : "http://home.example/");
                refreshTask.referer = info.uri;

                // The scheduler is read from the controller at call time instead of through the
                // scheduler field.

                // Queue the refresh task
                CacheController.getInstance().scheduler.enqueue(refreshTask);
            }
        }

        // Remove all the elements, so we can save memory
        info.document.metaList.removeAllElements();
    }

    /**
     * Always stops a non-null entry before reporting. Code 6001 gives the network text and event
     * 5014; any other code gives the generic text with the code and event 5013. Error is joined to
     * the rest of the text with no separator.
     */
    private void reportErrorCode(final CacheEntry info, final int errorCode) {
        if (info == null) {
            // Return immediately
            return;
        }

        // Stop the transfer
        info.stop(true);

        // Report the message now
        final StringBuffer message = new StringBuffer();

        // Start composing error message
        message.append("Error");

        int event;

        // Verify which code was associated with this task
        switch (errorCode) {
            // Here 6001 arrives only as the code passed in. dispatchEventMessage maps command 6001
            // to 5001, so from there it can come only through request.errorCode.
            case 6001: {
                message.append("Your network connection error, please try to check the network.");
                event = 5014;
            }
            break;
            default: {
                message.append("Error Code:").append(errorCode).append("\n");
                message.append("Possible reasons:").append("\n");
                message.append("* The network is busy, please try again later").append("\n");
                message.append("* URL is entered incorrectly").append("\n");
                message.append("* Web domain name could not be resolved").append("\n");
                message.append("* Can not find the requested page or file").append("\n");
                event = 5013;
            }
            break;
        }

        // Send notification
        eventNotifier.sendMessageWithExtra(event, info.key, info.token, message.toString(), 5);
    }

    // Returns the time at which this instance expires
    protected final long getExpiryTime() {
        // Returns the expiry moment in epoch milliseconds: the last refresh time plus
        // timeoutMillis.
        return expiryTime;
    }
}
