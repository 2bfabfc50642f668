/*
 * Runs as a worker that keeps taking queued HttpMessage objects from the owner while the owner
 * reports itself initialized. It performs each HTTP exchange and reports progress, data and
 * failures as Message objects through the owner's dispatcher. run hands each request to process.
 * process opens the connection, rewrites kind-55 requests into a multipart POST to an engine URL,
 * writes the body and follows redirects. It then passes 200/206 answers to readResponse, which
 * streams the body in chunks. The connection and stream fields are shared across these calls and
 * released by closeStreams, and isAborted is checked around every blocking step.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;

final class WorkerThread extends Thread {

   /**
    * Set from the request being processed and cleared to null at the start of every loop pass, so
    * between requests both read as null.
    */
   String host;
   String currentKey;
   /**
    * This class only ever resets it to false; once it is true, isAborted reports true and the
    * current transfer ends at its next check.
    */
   boolean stopped;
   /**
    * Reset to true for each request; it limits how often a connect failure in process may fall
    * back to a recursive retry.
    */
   private boolean retryAllowed;
   /**
    * Kept in fields instead of locals so closeStreams can release whatever is open from any step,
    * including the finally blocks.
    */
   private HttpConnection connection;
   private DataInputStream inputStream;
   /**
    * Left open after the body is written because RequestBuilder.copyStream receives this thread
    * right afterwards to send the remaining data.
    */
   OutputStream outputStream;
   private final HttpCommunicator owner;

   WorkerThread(HttpCommunicator owner) {
      this.owner = owner;
      this.host = null;
      this.currentKey = null;
      this.stopped = false;
      this.retryAllowed = true;
      this.connection = null;
      this.inputStream = null;
      this.outputStream = null;
   }

   public final void run() {
      // The catch of Throwable below keeps the worker looping even if a fetch, cast or process
      // call fails.
      while(HttpCommunicator.isInitialized(this.owner)) {
         try {
            this.stopped = false;
            this.retryAllowed = true;
            this.host = null;
            this.currentKey = null;
            HttpMessage request;
            // Priority 5 is Thread.NORM_PRIORITY; a thread at that priority fetches with first
            // argument 5, any other with 0.
            if(this.getPriority() == 5) {
               request = (HttpMessage)HttpCommunicator.getRequestQueue(this.owner).fetch(5, HttpCommunicator.getPreferredHost(this.owner), 0L);
            } else {
               request = (HttpMessage)HttpCommunicator.getRequestQueue(this.owner).fetch(0, HttpCommunicator.getPreferredHost(this.owner), 0L);
            }

            // Aborted requests are dropped without sending any status message.
            if(request.aborted) {
               continue;
            }

            ByteUtil.resetBuffers();
            this.stopped = false;
            this.host = request.host;
            this.currentKey = request.key;
            // followWml is true only at this top level; readResponse passes false when it
            // re-enters process.
            this.process(request, true);
         } catch (Throwable e) {
            ;
         }
      }
   }

   /**
    * Attempts the exchange in a loop that ends either by break on a final response or by an
    * exception mapped to a numeric code. On a connect failure it may retry by calling itself
    * again, and otherwise it reports the failure to the dispatcher.
    */
   private void process(HttpMessage request, boolean followWml) {
      String detail = "";
      boolean failed = true;
      boolean connectFailed = false;
      // Read once, used to open every connection in this attempt and written back to the owner
      // after a response arrives.
      int retryMode = HttpCommunicator.getRetryMode();
      String lastUrl = null;
      // Counts followed 301/302 answers; at 5 a further redirect is treated as a final, failed
      // response.
      int redirects = 0;
      int responseCode;

      try {
         try {
            HttpCommunicator.setLastSyncTime(System.currentTimeMillis());
            request.timestamp = HttpCommunicator.getLastSyncTime();
            request.clearBuffer();

            while(true) {
               try {
                  if(this.isAborted(request)) {
                     throw new IOException("HttpCommunicator closed or msg caceled! url=" + request.originalUrl);
                  }

                  boolean direct = true;
                  HttpMessage target = request;
                  // broker requests are wrapped into a multipart POST to the engine URL
                  if(request.kind == 55) {
                     // builder.sessions maps a request key to the NameHolder stored by
                     // readResponse from an earlier transfer response; its value becomes the
                     // password below.
                     RequestBuilder builder = HttpCommunicator.getRequestBuilder(this.owner);
                     String key = request.key;
                     String requestType = request.getHeader("BrokerRequestType");
                     String jsEvent = request.getHeader("cJSEvent");
                     String jsNode = request.getHeader("iJSNode");
                     NameHolder session = (NameHolder)builder.sessions.get(key);
                     SimplifiedBrokerRequest brokerRequest;
                     // Three request types: 1 for a JS request whose event and node come from
                     // headers, 2 when the request already carries a brokerRequest, and 0
                     // otherwise. A non-numeric header makes parseByte or parseInt throw
                     // NumberFormatException, an IllegalArgumentException, which ends the attempt
                     // with code 6003.
                     if(requestType != null && requestType.equalsIgnoreCase("BrokerJSRequest")) {
                        brokerRequest = new SimplifiedBrokerRequest();
                        brokerRequest.requestType = 1;
                        if(jsEvent != null && jsEvent.length() > 0) {
                           brokerRequest.jsEvent = Byte.parseByte(jsEvent);
                        }

                        if(jsNode != null && jsNode.length() > 0) {
                           brokerRequest.jsNode = Integer.parseInt(jsNode);
                        }

                        brokerRequest.keyIds = request.keyIds;
                        brokerRequest.rowData = request.rowData;
                     } else if(request.brokerRequest != null) {
                        brokerRequest = request.brokerRequest;
                        brokerRequest.requestType = 2;
                        // A negative fileHandle means no file is open yet; the opened handle is
                        // stored as fileHandle and its size as fileSize, which is later added to
                        // Content-Length.
                        if(brokerRequest.fileHandle < 0 && brokerRequest.filePath != null && AppConfig.checkFileSupport()) {
                           brokerRequest.fileHandle = FileManager.openFileWithMode(brokerRequest.filePath, "", 1);
                           brokerRequest.fileSize = (int)FileManager.fileSize(brokerRequest.fileHandle);
                        }

                        request.setHeader("Cache-Control", "no-cache");
                        brokerRequest.endTime = 1;
                        brokerRequest.maxResults = brokerRequest.fileSize;
                        if("POST".equals(request.method)) {
                           if(request.body != null) {
                              brokerRequest.body = request.body;
                           }
                        }
                     } else {
                        brokerRequest = new SimplifiedBrokerRequest();
                        brokerRequest.requestType = 0;
                        if("POST".equals(request.method)) {
                           if(request.body != null) {
                              brokerRequest.body = request.body;
                           }
                        } else {
                           if(request.body == null) {
                              // A bodiless GET whose URL starts with Settings.userUrl becomes a
                              // POST carrying an lbmnum form field; the method change stays on the
                              // request for any retry.
                              if(request.originalUrl.startsWith(Settings.userUrl)) {
                                 brokerRequest.body = ("lbmnum=" + AccountScreen.getBookmarkCount()).getBytes();
                                 request.method = "POST";
                              }
                           }
                        }
                     }

                     brokerRequest.guid = AppConfig.getGuidBytes();
                     brokerRequest.userName = AppConfig.getVersionName();
                     // A non-numeric key throws NumberFormatException, giving 6003; the short cast
                     // keeps only the low 16 bits, so key 70000 becomes 4464.
                     brokerRequest.requestId = (short)Integer.parseInt(key);
                     brokerRequest.sessionId = AppConfig.qua;
                     brokerRequest.channelId = AppConfig.getChannelId();
                     if(session != null) {
                        brokerRequest.transferId = session.value;
                     }

                     builder.fillHeaders(brokerRequest, request, session);
                     byte[] requestBody = RequestBuilder.buildBody(request, "Simplified", brokerRequest);
                     String engineUrl = AppConfig.getEngineUrl(10);
                     // Only the wrapped copy goes on the wire; the original request is still the
                     // one reported, redirected and retried.
                     HttpMessage wrapped = new HttpMessage(request.kind, engineUrl, requestBody);
                     wrapped.streaming = request.streaming;
                     wrapped.useCache = request.useCache;
                     wrapped.flags = request.flags;
                     wrapped.noCache = request.noCache;
                     wrapped.brokerRequest = request.brokerRequest;
                     wrapped.method = "POST";
                     wrapped.flags = request.flags;
                     wrapped.setHeader("Content-Type", "application/multipart-formdata");
                     target = wrapped;
                     direct = false;
                  }

                  lastUrl = target.url;
                  this.closeStreams(HttpCommunicator.isEnabled());
                  this.connection = HttpCommunicator.openConnectionFor(this.owner, target, retryMode, true, direct);
                  if(this.connection == null) {
                     throw new IOException("get http connection fail.");
                  }

                  if(target.method.equals("POST")) {
                     byte[] body;
                     // Content-Length announces the body plus the file size. For example, a
                     // 300-byte body with fileSize 2000 gives 2300, although only the 300 body
                     // bytes are written here.
                     if((body = target.body) != null) {
                        int length = 0;
                        if(target.body != null) {
                           length = target.body.length;
                           if(target.brokerRequest != null && target.brokerRequest.fileSize > 0) {
                              length += target.brokerRequest.fileSize;
                           }
                        }

                        this.connection.setRequestProperty("Content-Length", String.valueOf(length));
                        this.outputStream = this.connection.openOutputStream();
                        this.outputStream.write(body);
                        // Adds the written byte count to the bytes sent so far and stores it back,
                        // so this counter grows with bytes sent.
                        HttpCommunicator.setBytesSent(HttpCommunicator.getSentBytes() + body.length);
                     } else {
                        this.connection.setRequestProperty("Content-Length", "0");
                     }

                     if(request.brokerRequest != null) {
                        int sent;
                        // A plain Exception is not an IOException, so a failed file send ends in
                        // the generic branch with code 6000 and no connect-failure retry.
                        if((sent = RequestBuilder.copyStream(request, this)) <= 0) {
                           throw new Exception("http send file fail.");
                        }

                        HttpCommunicator.setBytesSent(HttpCommunicator.getSentBytes() + sent);
                     }
                  }

                  // getResponseCode completes the request and can take time, so abort is checked
                  // again right after it.
                  responseCode = this.connection.getResponseCode();
                  if(this.isAborted(request)) {
                     throw new Exception("HttpCommunicator closed or msg caceled! url=" + request.originalUrl);
                  }

                  // Status 5000 goes out once per attempt, for the first response only and not
                  // after redirects.
                  if(redirects == 0) {
                     this.notifyStatus(5000, request, null);
                  }

                  // Both branches store retryMode; they skip it only when a mode is already saved
                  // and the retry mode has not changed since the start.
                  HttpCommunicator.setSuspended(true);
                  if(HttpCommunicator.getSavedRetryMode() != 0) {
                     if(HttpCommunicator.getRetryMode() != retryMode) {
                        HttpCommunicator.setRetryModeOf(this.owner, retryMode);
                        HttpCommunicator.setSavedRetryMode(retryMode);
                     }
                  } else {
                     HttpCommunicator.setRetryModeOf(this.owner, retryMode);
                     HttpCommunicator.setSavedRetryMode(retryMode);
                  }

                  // Called with true after any response; the IOException branch below calls it
                  // with false.
                  HttpCommunicator.recordHostFailure(this.owner, request.url, true);
               } catch (IOException e) {
                  throw e;
               }

               // 301/302 with fewer than 5 redirects loops on; 200 or 206 is read and marks
               // success; any other code breaks with failed still true. For example, a 404 is
               // reported as code 404.
               if(responseCode != 302 && responseCode != 301 || redirects >= 5) {
                  if(responseCode != 200 && responseCode != 206) {
                     break;
                  }

                  this.readResponse(this.connection, request, followWml);
                  failed = false;
                  break;
               }

               // follow the redirect with a GET to the new location
               String location = this.connection.getHeaderField("Location");
               // Cookies from the redirect response are kept before its connection is closed.
               if(AppConfig.sendCookies) {
                  this.owner.cookieManager.recordCookies(request.url, this.connection);
               }

               if(location == null) {
                  throw new IOException("Redirect failed!");
               }

               this.closeStreams(!HttpCommunicator.isEnabled());
               // The Location value is resolved against the current URL, the old URL becomes the
               // Referer, and the method becomes GET, so the body is no longer written.
               String resolved = UrlUtil.resolve(location, request.url);
               request.setHeader("Referer", request.url);
               request.url = resolved;
               request.method = "GET";
               redirects++;
            }
         } catch (IllegalArgumentException e) {
            responseCode = 6003;
         } catch (ConnectionNotFoundException e) {
            connectFailed = true;
            responseCode = 6001;
         } catch (IOException e) {
            connectFailed = true;
            responseCode = 6001;
            HttpCommunicator.recordHostFailure(this.owner, request.url, false);
         } catch (SecurityException e) {
            responseCode = 6004;
         } catch (OutOfMemoryError e) {
            // On OutOfMemoryError the cache is asked to free memory before the 6000 code is
            // reported.
            CacheManager.getInstance().tryFreeMemory(2, true);
            responseCode = 6000;
         } catch (Throwable e) {
            responseCode = 6000;
         }
      } finally {
         this.closeStreams(!HttpCommunicator.isEnabled());
      }

      try {
         if(failed) {
            // A request aborted during the attempt ends silently, with no failure message.
            if(this.isAborted(request)) {
               return;
            }

            if(connectFailed) {
               int engine = -1;
               // Kind 100 falls back among engine 9 URLs, kind 56 never retries, and every other
               // kind uses engine 10.
               if(request.kind == 100) {
                  engine = 9;
               } else {
                  if(request.kind != 56) {
                     engine = 10;
                  }
               }

               if(engine > 0) {
                  // Removes the URL that just failed from that engine's list; the returned count
                  // decides whether engine 9 may retry again.
                  int remaining = AppConfig.removeEngineUrl(engine, lastUrl);
                  // Engine 10 gets exactly one retry because the flag is cleared before the call.
                  // Engine 9 keeps retrying while URLs remain and makes one last try when removal
                  // leaves none.
                  if(this.retryAllowed) {
                     if(remaining <= 0) {
                        this.retryAllowed = false;
                     }

                     if(engine == 9) {
                        request.setUrl(AppConfig.getEngineUrl(9));
                        if(request.retryable) {
                           this.owner.reportId++;
                        }
                     } else if(engine == 10) {
                        this.retryAllowed = false;
                     }

                     // The recursive call starts a fresh attempt with a new start time and a
                     // redirect count of zero.
                     this.process(request, followWml);
                     return;
                  }
               }
            }

            // The failure is reported as status 5003, then as a message carrying the response or
            // mapped code with the request and the empty detail string.
            this.notifyStatus(5003, request, null);
            request.errorCode = responseCode;
            Message message = new Message((byte)2, responseCode, request.key, request.host, null);
            message.addParam(request);
            message.addParam(detail);
            HttpCommunicator.getDispatcher(this.owner).post(message, 5);
            // When the owner reports too many failures, owner.startThread(true) is called and this
            // call returns.
            if(HttpCommunicator.hasTooManyFailuresOf(this.owner)) {
               this.owner.startThread(true);
               return;
            }
         }
      } catch (Throwable e) {
         return;
      }
   }

   /**
    * Reads the body in 1024-byte reads, collects the data until it reaches Settings.chunkSize or
    * the stream ends, and dispatches each batch as code-1000 messages. Exceptions propagate to
    * process, so a bad Content-Length header yields 6003.
    */
   private void readResponse(HttpConnection connection, HttpMessage request, boolean followWml) throws IOException {
      // Nothing notifies this local lock, so wait(200) works as a 200 ms pause when a read returns
      // no bytes.
      Object lock = new Object();
      String type = connection.getType();

      try {
         String contentType = type == null ? "" : type.toLowerCase();

         if(followWml) {
            // A WML answer to a kind-100 request is fetched again through process with followWml
            // false, so a second WML answer is read normally instead of looping.
            if(request.kind == 100 && (contentType.indexOf("text/vnd.wap.wml") != -1 || contentType.indexOf("application/vnd.wap.wmlc") != -1)) {
               this.process(request, false);
               return;
            }
         }

         try {
            request.setHeader("Content-Type", contentType);
            String cacheControl;
            if((cacheControl = connection.getHeaderField("cache-control")) != null) {
               request.setHeader("cache-control", cacheControl);
            }

            request.setHeader("last-modified", Long.toString(connection.getLastModified()));
         } catch (Exception e) {
            ;
         }

         if(AppConfig.sendCookies) {
            this.owner.cookieManager.recordCookies(request.url, connection);
         }

         String contentLength;
         if((contentLength = connection.getHeaderField("Content-Length")) != null && contentLength.length() > 0) {
            request.contentLength = Integer.parseInt(contentLength);
         }

         this.inputStream = connection.openDataInputStream();
         byte[] chunk = new byte[1024];
         boolean compressed = false;
         InputStream in = this.inputStream;
         DecodingInputStream decoder = null;
         String encoding;
         String lowerEncoding;
         // For gzip or deflate the stream is wrapped in a decoder, and bytesReceived is then taken
         // from decoder.totalRead() instead of being summed per read.
         if((encoding = connection.getHeaderField("Content-Encoding")) != null && encoding.length() > 0 && ((lowerEncoding = encoding.toLowerCase()).indexOf("gzip") >= 0 || lowerEncoding.indexOf("deflate") >= 0)) {
            in = decoder = new DecodingInputStream(this.inputStream, 1024, 1, true);
            compressed = true;
         }

         AttributeMap pending = null;
         boolean finished;

         do {
            // Abort is checked both before and after each blocking read.
            if(this.isAborted(request)) {
               throw new IOException("HttpCommunicator closed or msg caceled! url=" + request.originalUrl);
            }

            int read;
            finished = (read = in.read(chunk)) < 0;

            if(this.isAborted(request)) {
               throw new IOException("HttpCommunicator closed or msg caceled! url=" + request.originalUrl);
            }

            if(read == 0) {
               synchronized(lock) {
                  try {
                     lock.wait(200L);
                  } catch (InterruptedException e) {
                     ;
                  }
               }
            } else {
               if(read > 0) {
                  if(compressed) {
                     request.bytesReceived = decoder.totalRead();
                  } else {
                     request.bytesReceived += read;
                  }
               }

               Object[] results = null;
               boolean more = !finished;
               if(request.kind == 55) {
                  // broker responses are collected in chunks and handed to the parser
                  if(pending == null) {
                     // Created lazily at Settings.chunkSize, and released or reset after each
                     // hand-off to the parser.
                     pending = new AttributeMap((byte)1, Settings.chunkSize);
                     pending.ensureCapacity(512);
                  }

                  if(read > 0) {
                     pending.append(chunk, 0, read);
                  }

                  // Data keeps accumulating until a chunk is full or the stream ends. With a chunk
                  // size of 4096, four full 1024-byte reads make one hand-off.
                  if(!finished && pending.size() < Settings.chunkSize) {
                     continue;
                  }

                  // A non-streaming request is parsed only once at the end; before that, results
                  // stay null and nothing is dispatched.
                  if(request.streaming || finished) {
                     byte[] data = pending.toByteArray();
                     if(finished) {
                        pending.release();
                        pending = null;
                     } else {
                        pending.reset();
                     }

                     RequestBuilder builder = HttpCommunicator.getRequestBuilder(this.owner);
                     String cacheKey = request.cacheKey;
                     ResponseParser parser;
                     // One parser per cacheKey lives in builder.downloads across chunks so its
                     // state carries over; the finally block below releases it.
                     if(builder.downloads.containsKey(cacheKey)) {
                        parser = (ResponseParser)builder.downloads.get(cacheKey);
                     } else {
                        parser = new ResponseParser();
                        builder.downloads.put(cacheKey, parser);
                     }

                     Object[] parsed = parser.parse(request, data, 0, data.length, more);
                     if(!more) {
                        BrokerTransferResponse transfer;
                        if((transfer = parser.transferResponse) != null) {
                           NameHolder session = new NameHolder(builder);
                           session.value = transfer.transferId;
                           session.name = transfer.errorText;
                           builder.sessions.put(request.key, session);
                        }

                        if(AppConfig.sendCookies) {
                           Vector[] headerVectors;
                           if((headerVectors = parser.headerVectors) != null) {
                              builder.cookieJar.storeHeaders(request.url, headerVectors);
                           }
                        }

                        // The last parsed item is marked delivered; if the parser returned
                        // nothing, the request itself is delivered as the single result.
                        if(parsed != null && parsed.length > 0) {
                           HttpMessage last = (HttpMessage)parsed[parsed.length - 1];
                           last.delivered = true;
                        } else {
                           parsed = new Object[1];
                           request.delivered = true;
                           parsed[0] = request;
                        }
                     }

                     results = parsed;
                     // A null parse result stops reading at once, with no progress or completion
                     // status.
                     if(parsed == null) {
                        return;
                     }
                  }
               } else {
                  // Other kinds append directly into the request's own buffer and are always
                  // dispatched as that single request.
                  request.appendData(chunk, 0, read, more);
                  request.delivered = finished;
                  results = new Object[1];
                  results[0] = request;
                  if(!finished) {
                     if(request.buffer.size() < Settings.chunkSize) {
                        continue;
                     }
                  }
               }

               if(request.streaming || finished) {
                  Vector progress = new Vector(1);
                  // Progress is sent in whole kilobytes, so 2500 bytes report as "2".
                  progress.addElement(String.valueOf(request.bytesReceived / 1024L));
                  if(read > 0) {
                     this.notifyStatus(5002, request, progress);
                  }

                  if(finished) {
                     this.notifyStatus(5003, request, progress);
                  }

                  if(results != null) {
                     for(int i = 0; i < results.length; ++i) {
                        HttpMessage item = (HttpMessage)results[i];
                        // Each result goes out as its own code-1000 message, followed by a 5 ms
                        // pause after the batch.
                        Message message = new Message((byte)2, 1000, item.key, item.host, null);
                        message.addParam(item);
                        HttpCommunicator.getDispatcher(this.owner).post(message, 5);
                     }

                     try {
                        Thread.sleep(5L);
                     } catch (InterruptedException e) {
                        ;
                     }
                  }
               }

               if(finished) {
                  decoder = null;
                  // Adds the bytes of this response to the bytes received so far when the stream
                  // ends.
                  HttpCommunicator.setBytesReceived(HttpCommunicator.getReceivedBytes() + request.bytesReceived);
               }
            }
         } while(!finished);
      } finally {
         // Runs even on abort or early return, so a parser left in builder.downloads for this
         // cacheKey is always handed to release.
         try {
            if(HttpCommunicator.getRequestBuilder(this.owner) != null) {
               RequestBuilder builder = HttpCommunicator.getRequestBuilder(this.owner);
               builder.release(request.cacheKey);
            }
         } catch (Exception e) {
            ;
         }
      }
   }

   /**
    * Returns true once the owner is no longer initialized, this worker is stopped or the request
    * is aborted.
    */
   protected final boolean isAborted(HttpMessage request) {
      if(HttpCommunicator.isInitialized(this.owner) && !this.stopped) {
         if(!request.aborted) {
            return false;
         }
      }

      return true;
   }

   /**
    * Closes input, output and then the connection, clearing each field; an exception from one
    * close skips the remaining ones.
    */
   private void closeStreams(boolean close) {
      if(close) {
         try {
            if(this.inputStream != null) {
               this.inputStream.close();
               this.inputStream = null;
            }

            if(this.outputStream != null) {
               this.outputStream.close();
               this.outputStream = null;
            }

            if(this.connection != null) {
               this.connection.close();
               this.connection = null;
            }
         } catch (Exception e) {
            ;
         }
      }
   }

   /**
    * Sends a type-2 message with the given status plus the request and params as parameters,
    * through the same dispatcher call used for data messages.
    */
   protected final void notifyStatus(int status, HttpMessage request, Vector params) {
      Message message = new Message((byte)2, status, request.key, request.host, null);
      message.addParam(request);
      message.addParam(params);
      HttpCommunicator.getDispatcher(this.owner).post(message, 5);
   }
}
