/*
 * Defines the messages and channel wiring between Dart and the native liveness code. Each message
 * class reads a HashMap decoded by StandardMessageCodec into typed fields with fromMap and writes
 * it back with toMap, using the same string keys as the Dart side. LivenessApi.setup registers one
 * BasicMessageChannel per operation; each handler decodes the message, calls the matching
 * LivenessApi method and replies with a map holding either a "result" or an "error" entry. init
 * alone replies later through a MethodChannel.Result, while the other handlers reply as soon as
 * their call returns. Errors always have the shape built by wrapError: code, message and details.
 */
package com.elrerix.plugins.liveness;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.List;

@SuppressWarnings({"unused", "unchecked"})
public class DartMessages {

    // Carries the credentials and license path for init; licenseFilePath has a getter but no
    // setter, so it is only ever filled from a map.
    public static class InitMessage {
        private String apiKey;

        public String getApiKey() {
            return apiKey;
        }

        public void setApiKey(String val) {
            apiKey = val;
        }

        private String apiSecret;

        public String getApiSecret() {
            return apiSecret;
        }

        public void setApiSecret(String val) {
            apiSecret = val;
        }

        private String licenseFilePath;

        public String getLicenseFilePath() {
            return licenseFilePath;
        }

        HashMap toMap() {
            HashMap toMapResult = new HashMap();
            toMapResult.put("apiKey", apiKey);
            toMapResult.put("apiSecret", apiSecret);
            toMapResult.put("licenseFilePath", licenseFilePath);
            return toMapResult;
        }

        /**
         * Each value is cast to String, so a non-string value throws ClassCastException, which the
         * init handler turns into an error reply; a missing key leaves that field null.
         */
        static InitMessage fromMap(HashMap map) {
            InitMessage fromMapResult = new InitMessage();
            fromMapResult.apiKey = (String) map.get("apiKey");
            fromMapResult.apiSecret = (String) map.get("apiSecret");
            fromMapResult.licenseFilePath = (String) map.get("licenseFilePath");
            return fromMapResult;
        }
    }

    public static class StartMessage {
        private int[] sequences;

        public int[] getSequences() {
            return sequences;
        }

        public void setSequences(int[] val) {
            sequences = val;
        }

        /**
         * setDifficulty takes an int, so only fromMap or the default can leave this field null.
         */
        private Integer difficulty;

        public Integer getDifficulty() {
            return difficulty;
        }

        public void setDifficulty(int val) {
            difficulty = val;
        }

        HashMap toMap() {
            HashMap toMapResult = new HashMap();
            toMapResult.put("sequences", sequences);
            toMapResult.put("difficulty", difficulty);
            return toMapResult;
        }

        static StartMessage fromMap(HashMap map) {
            StartMessage fromMapResult = new StartMessage();
            Object sequences = map.get("sequences");
            if (sequences != null) {
                // sequences arrives as a List of strings that are each parsed to an int, e.g.
                // ["1", "3"] becomes {1, 3}. A non-string element throws ClassCastException and a
                // non-numeric one NumberFormatException, and the start handler returns both to
                // Dart as errors. Without the key, sequences stays null.
                fromMapResult.sequences = new int[((List) sequences).size()];
                for (int i = 0; i < ((List) sequences).size(); i++) {
                    fromMapResult.sequences[i] = Integer.parseInt((String) ((List) sequences).get(i));
                }
            }
            // A missing difficulty makes the unboxing throw NullPointerException.
            fromMapResult.difficulty = (Integer) map.get("difficulty");
            return fromMapResult;
        }
    }

    public static class SetDetectTimeOutMessage {
        private Long millisecond;

        public Long getMillisecond() {
            return millisecond;
        }

        public void setMillisecond(Long val) {
            millisecond = val;
        }

        HashMap toMap() {
            HashMap toMapResult = new HashMap();
            toMapResult.put("millisecond", millisecond);
            return toMapResult;
        }

        static SetDetectTimeOutMessage fromMap(HashMap map) {
            SetDetectTimeOutMessage fromMapResult = new SetDetectTimeOutMessage();
            Object millisecond = map.get("millisecond");
            // StandardMessageCodec decodes a Dart int that fits in 32 bits as Integer and a larger
            // one as Long, so both are accepted here; the mixed conditional unboxes to long and
            // boxes again, so an Integer 3000 is stored as the Long 3000L.
            fromMapResult.millisecond = (millisecond == null) ? null : ((millisecond instanceof Integer) ? (Integer) millisecond : (Long) millisecond);
            return fromMapResult;
        }
    }

    public static class SetFaceDistanceRateMessage {
        private Double farRate;

        public Double getFarRate() {
            return farRate;
        }

        public void setFarRate(Double val) {
            farRate = val;
        }

        private Double closeRate;

        public Double getCloseRate() {
            return closeRate;
        }

        public void setCloseRate(Double val) {
            closeRate = val;
        }

        HashMap toMap() {
            HashMap toMapResult = new HashMap();
            toMapResult.put("farRate", farRate);
            toMapResult.put("closeRate", closeRate);
            return toMapResult;
        }

        static SetFaceDistanceRateMessage fromMap(HashMap map) {
            SetFaceDistanceRateMessage fromMapResult = new SetFaceDistanceRateMessage();
            // Values are cast to Double because the codec decodes Dart doubles that way; a Dart
            // int such as 1 instead of 1.0 arrives as Integer and fails the cast, which comes back
            // to Dart as an error.
            fromMapResult.farRate = (Double) map.get("farRate");
            fromMapResult.closeRate = (Double) map.get("closeRate");
            return fromMapResult;
        }
    }

    public static class SetThresholdMessage {
        private Double threshold;

        public Double getThreshold() {
            return threshold;
        }

        public void setThreshold(Double val) {
            threshold = val;
        }

        HashMap toMap() {
            HashMap toMapResult = new HashMap();
            toMapResult.put("threshold", threshold);
            return toMapResult;
        }

        static SetThresholdMessage fromMap(HashMap map) {
            SetThresholdMessage fromMapResult = new SetThresholdMessage();
            fromMapResult.threshold = (Double) map.get("threshold");
            return fromMapResult;
        }
    }

    // Builds the error map from explicit parts; used when the api reports a failure through
    // MethodChannel.Result.error.
    private static HashMap wrapError(String code, String message, Object details) {
        HashMap<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", message);
        errorMap.put("code", code);
        errorMap.put("details", details);
        return errorMap;
    }

    // Builds the error map from a caught exception: a NumberFormatException gives the code
    // "NumberFormatException" and a message from toString, which holds the full class name and the
    // detail text; details is always null.
    private static HashMap wrapError(Exception exception) {
        HashMap<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        errorMap.put("details", null);
        return errorMap;
    }

    /**
     * Handler of messages from Flutter.
     */
    public interface LivenessApi {

        /**
         * The only operation that replies asynchronously: the implementation has to call success,
         * error or notImplemented on result at some point, or the Dart call is never answered.
         */
        void init(InitMessage arg, MethodChannel.Result result);

        void start(StartMessage arg);

        void stop();

        void setDetectTimeout(SetDetectTimeOutMessage arg);

        void setFaceDistanceRate(SetFaceDistanceRateMessage arg);

        void setThreshold(SetThresholdMessage arg);

        void release();

        /**
         * Registers the message handlers of the given api, or removes them when api is null.
         */
        static void setup(BinaryMessenger binaryMessenger, LivenessApi api) {
            {
                // Channel names follow the pattern dev.flutter.pigeon.LivenessApi.<method> and
                // must match the Dart side exactly; every block below repeats this shape for one
                // method.
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger, "dev.flutter.pigeon.LivenessApi.init", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                try {
                                    // Adapts MethodChannel.Result onto the channel reply so that
                                    // init can answer later, for example after the permission
                                    // request that LivenessPlugin.init waits for.
                                    MethodChannel.Result resultCallback = new MethodChannel.Result() {

                                        @Override
                                        public void success(Object result) {
                                            HashMap<String, Object> wrapped = new HashMap<>();
                                            // The result is cast to HashMap, so success must be
                                            // given a map or null; any other type throws
                                            // ClassCastException inside success.
                                            wrapped.put("result", (HashMap) result);
                                            reply.reply(wrapped);
                                        }

                                        @Override
                                        public void error(
                                                String errorCode, String errorMessage, Object errorDetails) {
                                            HashMap<String, Object> wrappedError = new HashMap<>();
                                            wrappedError.put("error", wrapError(errorCode, errorMessage, errorDetails));
                                            reply.reply(wrappedError);
                                        }

                                        @Override
                                        public void notImplemented() {
                                            HashMap<String, Object> wrappedError = new HashMap<>();
                                            // notImplemented is sent as an ordinary error with
                                            // code "Exception" and the message
                                            // "java.lang.Exception: notImplemented".
                                            wrappedError.put("error", wrapError(new Exception("notImplemented")));
                                            reply.reply(wrappedError);
                                        }
                                    };
                                    api.init(InitMessage.fromMap((HashMap) message), resultCallback);
                                } catch (Exception exception) {
                                    HashMap<String, Object> wrapped = new HashMap<>();
                                    wrapped.put("error", wrapError(exception));
                                    reply.reply(wrapped);
                                }
                            });
                } else {
                    // A null api removes the handler, so Dart calls on this channel stop reaching
                    // native code until setup runs again with an api.
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger, "dev.flutter.pigeon.LivenessApi.start", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                // Synchronous pattern: the reply goes out after the call returns,
                                // with "result" set to null on success or "error" built from any
                                // exception, including cast and parse errors thrown by fromMap.
                                HashMap<String, Object> wrapped = new HashMap<>();
                                try {
                                    api.start(StartMessage.fromMap((HashMap) message));
                                    wrapped.put("result", null);
                                } catch (Exception exception) {
                                    wrapped.put("error", wrapError(exception));
                                }
                                reply.reply(wrapped);
                            });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger, "dev.flutter.pigeon.LivenessApi.stop", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                HashMap<String, Object> wrapped = new HashMap<>();
                                try {
                                    // stop takes no arguments, so the content of the message is
                                    // ignored.
                                    api.stop();
                                    wrapped.put("result", null);
                                } catch (Exception exception) {
                                    wrapped.put("error", wrapError(exception));
                                }
                                reply.reply(wrapped);
                            });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger, "dev.flutter.pigeon.LivenessApi.setDetectTimeout", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                HashMap<String, Object> wrapped = new HashMap<>();
                                try {
                                    api.setDetectTimeout(SetDetectTimeOutMessage.fromMap((HashMap) message));
                                    wrapped.put("result", null);
                                } catch (Exception exception) {
                                    wrapped.put("error", wrapError(exception));
                                }
                                reply.reply(wrapped);
                            });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger, "dev.flutter.pigeon.LivenessApi.setFaceDistanceRate", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                HashMap<String, Object> wrapped = new HashMap<>();
                                try {
                                    api.setFaceDistanceRate(SetFaceDistanceRateMessage.fromMap((HashMap) message));
                                    wrapped.put("result", null);
                                } catch (Exception exception) {
                                    wrapped.put("error", wrapError(exception));
                                }
                                reply.reply(wrapped);
                            });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger, "dev.flutter.pigeon.LivenessApi.setThreshold", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                HashMap<String, Object> wrapped = new HashMap<>();
                                try {
                                    api.setThreshold(SetThresholdMessage.fromMap((HashMap) message));
                                    wrapped.put("result", null);
                                } catch (Exception exception) {
                                    wrapped.put("error", wrapError(exception));
                                }
                                reply.reply(wrapped);
                            });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger, "dev.flutter.pigeon.LivenessApi.release", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                HashMap<String, Object> wrapped = new HashMap<>();
                                try {
                                    api.release();
                                    wrapped.put("result", null);
                                } catch (Exception exception) {
                                    wrapped.put("error", wrapError(exception));
                                }
                                reply.reply(wrapped);
                            });
                } else {
                    channel.setMessageHandler(null);
                }
            }
        }
    }

    // Implemented by the plugin, which sends a request to Dart over a callback channel and passes
    // Dart's answer to the given Reply.
    public interface CameraViewApi {
        void getCameraViewSize(BasicMessageChannel.Reply result);
    }
}
