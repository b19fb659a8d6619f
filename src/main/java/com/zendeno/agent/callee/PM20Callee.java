/*
 * Static entry points that hand channel and HTTP/2 events to one shared NettyProbe. Each method
 * copies the public static probe field into a local and does nothing when it is null. Otherwise it
 * forwards its arguments, cast to the probe's context types, to the matching enter or exit method.
 * Any Throwable the probe raises, including a failed cast, goes to the probe's handleThrowable.
 * The two methods that return a value fall back to the value they were given, so callers get their
 * own object back when no probe is set or the probe fails.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.http.netty.ChannelContext;
import com.zendeno.agent.probe.http.netty.Http2Context;
import com.zendeno.agent.probe.http.netty.NettyProbe;

import java.util.List;

public final class PM20Callee {
   /**
    * Every method here reads this field; null turns each hook into a no-op or a pass-through of
    * its input. Nothing in this class assigns it, so it must be set from outside.
    */
   public static NettyProbe probe;

   public static void __ejt_i_exit_fireChannelRead(Class clazz, Object context) throws Throwable {
      // Reading the field once means the null check, the call and the error handler all use the
      // same probe, even if the field is reassigned meanwhile.
      NettyProbe probe = PM20Callee.probe;
      if (probe == null) {
         return;
      } else {
         try {
            // The cast sits inside the try, so a context of the wrong type becomes a
            // ClassCastException that goes to handleThrowable like any other probe failure.
            probe.exitFireChannelRead(clazz, (ChannelContext)context);
         } catch (Throwable ex) {
            // handleThrowable is the only error path here. Because the method declares throws
            // Throwable, anything handleThrowable itself throws reaches the caller.
            probe.handleThrowable(ex);
         }

      }
   }

   public static void __ejt_i_enter_fireChannelRead(Class clazz, Object context, Object arg1, Object arg2, Object list, int intArg) throws Throwable {
      NettyProbe probe = PM20Callee.probe;
      if (probe == null) {
         return;
      } else {
         try {
            // The list argument is passed on as a raw List. A null list passes the cast unchanged,
            // while an object of another type fails the cast inside the try.
            probe.enterFireChannelRead(clazz, (ChannelContext)context, arg1, arg2, (List)list, intArg);
         } catch (Throwable ex) {
            probe.handleThrowable(ex);
         }

      }
   }

   public static void __ejt_i_exit_http2OnHeadersRead(Class clazz, Object context) throws Throwable {
      NettyProbe probe = PM20Callee.probe;
      if (probe == null) {
         return;
      } else {
         try {
            probe.exitHttp2OnHeadersRead(clazz, (Http2Context)context);
         } catch (Throwable ex) {
            probe.handleThrowable(ex);
         }

      }
   }

   public static void __ejt_i_enter_http2OnHeadersRead(Class clazz, Object context, Object arg1, int intArg, Object arg2, boolean flag) throws Throwable {
      NettyProbe probe = PM20Callee.probe;
      if (probe == null) {
         return;
      } else {
         try {
            probe.enterHttp2OnHeadersRead(clazz, (Http2Context)context, arg1, intArg, arg2, flag);
         } catch (Throwable ex) {
            probe.handleThrowable(ex);
         }

      }
   }

   public static void __ejt_i_enter_channelReadComplete(Class clazz, Object context, Object arg1, Object arg2) throws Throwable {
      NettyProbe probe = PM20Callee.probe;
      if (probe == null) {
         return;
      } else {
         try {
            probe.enterChannelReadComplete(clazz, (ChannelContext)context, arg1, arg2);
         } catch (Throwable ex) {
            probe.handleThrowable(ex);
         }

      }
   }

   public static void __ejt_i_exit_channelReadComplete(Class clazz, Object context) throws Throwable {
      NettyProbe probe = PM20Callee.probe;
      if (probe == null) {
         return;
      } else {
         try {
            probe.exitChannelReadComplete(clazz, (ChannelContext)context);
         } catch (Throwable ex) {
            probe.handleThrowable(ex);
         }

      }
   }

   public static void __ejt_i_enter_encoderWrite(Class clazz, Object context, Object arg1, Object arg2, Object arg3) throws Throwable {
      NettyProbe probe = PM20Callee.probe;
      if (probe == null) {
         return;
      } else {
         try {
            probe.enterEncoderWrite(clazz, (ChannelContext)context, arg1, arg2, arg3);
         } catch (Throwable ex) {
            probe.handleThrowable(ex);
         }

      }
   }

   public static void __ejt_i_enter_http2WriteHeaders(Class clazz, Object context, Object arg1, Object arg2, int intArg, Object arg3, boolean flag) throws Throwable {
      NettyProbe probe = PM20Callee.probe;
      if (probe == null) {
         return;
      } else {
         try {
            probe.enterHttp2WriteHeaders(clazz, (Http2Context)context, arg1, arg2, intArg, arg3, flag);
         } catch (Throwable ex) {
            probe.handleThrowable(ex);
         }

      }
   }

   public static void __ejt_i_enter_http2DecodeFrame(Class clazz, Object context, Object arg1, Object arg2, Object arg3) throws Throwable {
      NettyProbe probe = PM20Callee.probe;
      if (probe == null) {
         return;
      } else {
         try {
            probe.enterHttp2DecodeFrame(clazz, (Http2Context)context, arg1, arg2, arg3);
         } catch (Throwable ex) {
            probe.handleThrowable(ex);
         }

      }
   }

   public static void __ejt_i_enter_http2WriteData(Class clazz, Object context, Object arg1, Object arg2, int intArg, boolean flag) throws Throwable {
      NettyProbe probe = PM20Callee.probe;
      if (probe == null) {
         return;
      } else {
         try {
            probe.enterHttp2WriteData(clazz, (Http2Context)context, arg1, arg2, intArg, flag);
         } catch (Throwable ex) {
            probe.handleThrowable(ex);
         }

      }
   }

   public static void __ejt_i_enter_http2OnDataRead(Class clazz, Object context, Object arg1, int intArg) throws Throwable {
      NettyProbe probe = PM20Callee.probe;
      if (probe == null) {
         return;
      } else {
         try {
            probe.enterHttp2OnDataRead(clazz, (Http2Context)context, arg1, intArg);
         } catch (Throwable ex) {
            probe.handleThrowable(ex);
         }

      }
   }

   public static void __ejt_i_exit_http2OnDataRead(Class clazz, Object context) throws Throwable {
      NettyProbe probe = PM20Callee.probe;
      if (probe == null) {
         return;
      } else {
         try {
            probe.exitHttp2OnDataRead(clazz, (Http2Context)context);
         } catch (Throwable ex) {
            probe.handleThrowable(ex);
         }

      }
   }

   /**
    * The probe's return value replaces the Runnable the caller is about to use. If no probe is
    * set, or the Runnable cast or enterExecute throws, the original runnable is returned. For
    * example, a probe failure still leaves the caller holding its own task.
    */
   public static Object __ejt_i_enter_execute(Class clazz, Object target, Object runnable, Class clazz1) throws Throwable {
      NettyProbe probe = PM20Callee.probe;
      if (probe == null) {
         return runnable;
      } else {
         try {
            return probe.enterExecute(clazz, target, (Runnable)runnable, clazz1);
         } catch (Throwable ex) {
            probe.handleThrowable(ex);
            return runnable;
         }
      }
   }

   /**
    * On exit the probe may swap the result value. With no probe, or on any probe failure, the
    * untouched result is returned.
    */
   public static Object __ejt_i_exit_http2FrameListener(Object result, Class clazz, Class clazz1) throws Throwable {
      NettyProbe probe = PM20Callee.probe;
      if (probe == null) {
         return result;
      } else {
         try {
            return probe.exitHttp2FrameListener(result, clazz, clazz1);
         } catch (Throwable ex) {
            probe.handleThrowable(ex);
            return result;
         }
      }
   }
}
