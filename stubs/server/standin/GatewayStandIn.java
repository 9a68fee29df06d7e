/*
 * Stand-in for the app's backend gateway server (not available here): a WebSocket server on a
 * localhost port speaking the server side of the gateway protocol that NativeGatewayConnection,
 * NativeGatewaySignalLedger, NativeGatewayCallLink and RealtimeVoiceWsProtocol parse. Every answer
 * is computed from what the client sent; nothing is canned.
 *
 *   connect -> connect.ok; ping -> pong; signal.submit -> ack (error when the envelope has no kind);
 *   stream.open -> stream.opened (stream.error for a sample rate other than 8, 16, 24 or 48 kHz);
 *   stream.close -> stream.closed; other text and binary -> echoed.
 *
 * The voice stream (realtime.voice): uplink PCM is collected per turn; every 500 ms of audio brings a
 * partial_transcript reporting what arrived, and 1.5 s of audio a final_transcript and an
 * awaiting_reply (turns are numbered per call, across connections). The utterance signal is acked
 * and followed by a cmd.frontend NPC utterance for the
 * turn; the client's npc_reply is answered with state speaking and an RVV2 TTS frame whose WAV clip
 * is the audio received for that turn; playback_done brings state listening.
 *
 * Run: bin/gateway-standin [port] (default 8787); tests start it with GatewayStandIn.start(0).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;
import org.json.JSONObject;

public final class GatewayStandIn implements AutoCloseable {
  static final String KIND_UTTERANCE = "miniphonewechat.voice_call_utterance";
  static final String COMMAND_NPC_UTTERANCE = "miniphonewechat.voice_call_npc_utterance";
  private static final int PARTIAL_EVERY_MS = 500;
  private static final int TURN_MS = 1500;
  private static final int MAX_CLIP_MS = 2000;

  private final MockWebServer server = new MockWebServer();
  /** Every text frame received, in order, for whoever drives the stand-in. */
  public final CopyOnWriteArrayList<String> received = new CopyOnWriteArrayList<>();

  private GatewayStandIn() {}

  public static GatewayStandIn start(int port) throws Exception {
    GatewayStandIn standIn = new GatewayStandIn();
    standIn.server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        return new MockResponse().withWebSocketUpgrade(standIn.new Session());
      }
    });
    standIn.server.start(java.net.InetAddress.getByName("127.0.0.1"), port);
    return standIn;
  }

  public String url() {
    return "ws://127.0.0.1:" + server.getPort() + "/gateway";
  }

  private final java.util.Set<WebSocket> sockets = ConcurrentHashMap.newKeySet();

  /** Drops every connection, then stops listening. */
  @Override
  public void close() throws Exception {
    for (WebSocket socket : sockets) socket.close(1001, "server_stopping");
    server.shutdown();
  }

  public static void main(String[] args) throws Exception {
    GatewayStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
    System.out.println("gateway stand-in listening on " + standIn.url());
    Thread.currentThread().join();
  }

  /** A call (the stream's subject) as the server keeps it across connections: its turns and their audio. */
  private static final class Call {
    final AtomicInteger turns = new AtomicInteger();
    final Map<String, byte[]> clips = new ConcurrentHashMap<>();
  }

  private final Map<String, Call> calls = new ConcurrentHashMap<>();

  /** One voice stream's state: the audio of the current turn and the downlink sequence. */
  private static final class VoiceStream {
    final long streamId;
    final int sampleRate;
    final Call call;
    final ByteArrayOutputStream turnPcm = new ByteArrayOutputStream();
    final AtomicLong downSeq = new AtomicLong();
    int reportedMs;
    boolean awaiting;

    VoiceStream(long streamId, int sampleRate, Call call) {
      this.streamId = streamId;
      this.sampleRate = sampleRate;
      this.call = call;
    }

    int turnMs() {
      return (int) (turnPcm.size() / 2L * 1000L / sampleRate);
    }
  }

  /** One client connection. */
  private final class Session extends WebSocketListener {
    private final Map<Long, VoiceStream> streams = new ConcurrentHashMap<>();

    @Override
    public void onOpen(WebSocket socket, Response response) {
      sockets.add(socket);
    }

    @Override
    public void onClosing(WebSocket socket, int code, String reason) {
      socket.close(code, reason);
    }

    @Override
    public void onClosed(WebSocket socket, int code, String reason) {
      sockets.remove(socket);
    }

    @Override
    public void onFailure(WebSocket socket, Throwable t, Response response) {
      sockets.remove(socket);
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
      received.add(text);
      try {
        text(socket, text);
      } catch (Exception e) {
        socket.send(json("type", "error", "code", "server_bad_frame", "message", String.valueOf(e.getMessage())));
      }
    }

    private void text(WebSocket socket, String text) throws Exception {
      JSONObject frame;
      try {
        frame = new JSONObject(text);
      } catch (Exception e) {
        socket.send(text);
        return;
      }
      String type = frame.optString("type");
      switch (type) {
        case "connect":
          boolean valid = !frame.optString("accessToken").isEmpty() && !frame.optString("deviceId").isEmpty();
          if (!valid) {
            socket.send(json("type", "error", "code", "connect_invalid"));
            socket.close(1008, "connect_invalid");
            return;
          }
          socket.send(json("type", "connect.ok", "protocolVersion", 1, "sessionId", UUID.randomUUID().toString(),
              "deviceId", frame.optString("deviceId")));
          return;
        case "ping":
          socket.send(json("type", "pong"));
          return;
        case "signal.submit":
          submit(socket, frame);
          return;
        case "stream.open":
          open(socket, frame);
          return;
        case "stream.close":
          long closing = frame.optLong("streamId", -1L);
          streams.remove(closing);
          socket.send(json("type", "stream.closed", "streamId", closing, "reason", frame.optString("reason", "closed"),
              "protocolVersion", 1));
          return;
        default:
          socket.send(text);
      }
    }

    private void submit(WebSocket socket, JSONObject frame) throws Exception {
      String id = frame.optString("id");
      JSONObject envelope = frame.optJSONObject("envelope");
      String kind = envelope == null ? "" : envelope.optString("kind");
      if (id.isEmpty() || kind.isEmpty()) {
        socket.send(json("type", "error", "id", id, "code", "signal_kind_required"));
        return;
      }
      socket.send(json("type", "ack", "id", id, "kind", kind, "clientEventId", envelope.optString("clientEventId")));
      JSONObject payload = envelope.optJSONObject("payload");
      if (KIND_UTTERANCE.equals(kind) && payload != null) {
        String transcript = payload.optString("transcript");
        JSONObject command = new JSONObject()
            .put("voiceCallId", payload.optString("voiceCallId"))
            .put("deliveryMode", "reactive")
            .put("sessionTurnId", payload.optString("sessionTurnId"))
            .put("text", "you said: " + transcript);
        socket.send(new JSONObject().put("type", "cmd.frontend").put("commandType", COMMAND_NPC_UTTERANCE)
            .put("payload", command).toString());
      }
    }

    private void open(WebSocket socket, JSONObject frame) throws Exception {
      String id = frame.optString("id");
      long streamId = frame.optLong("streamId", -1L);
      JSONObject metadata = frame.optJSONObject("metadata");
      if (id.isEmpty() || streamId <= 0 || streamId > 0xFFFFFFFFL || !"realtime.voice".equals(frame.optString("streamType"))
          || frame.optString("subjectId").isEmpty()) {
        socket.send(json("type", "stream.error", "id", id, "code", "stream_open_invalid"));
        return;
      }
      int sampleRate = metadata == null ? 16000 : metadata.optInt("sampleRate", 16000);
      if (sampleRate != 8000 && sampleRate != 16000 && sampleRate != 24000 && sampleRate != 48000) {
        socket.send(json("type", "stream.error", "id", id, "streamId", streamId, "code", "stream_sample_rate_unsupported"));
        return;
      }
      streams.put(streamId, new VoiceStream(streamId, sampleRate, calls.computeIfAbsent(frame.optString("subjectId"), k -> new Call())));
      socket.send(json("type", "stream.opened", "id", id, "streamId", streamId, "protocolVersion", 1));
      control(socket, streams.get(streamId), json("type", "state", "state", "listening"));
    }

    @Override
    public void onMessage(WebSocket socket, ByteString bytes) {
      try {
        binary(socket, bytes);
      } catch (Exception e) {
        socket.send(json("type", "error", "code", "server_bad_frame", "message", String.valueOf(e.getMessage())));
      }
    }

    private void binary(WebSocket socket, ByteString bytes) throws Exception {
      byte[] data = bytes.toByteArray();
      if (data.length < 14 || !"CGS1".equals(new String(data, 0, 4, StandardCharsets.US_ASCII)) || data[4] != 1) {
        socket.send(bytes);
        return;
      }
      ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
      int flags = data[5];
      long streamId = header.getInt(6) & 0xFFFFFFFFL;
      VoiceStream stream = streams.get(streamId);
      if (stream == null) {
        socket.send(json("type", "stream.error", "streamId", streamId, "code", "stream_unknown"));
        return;
      }
      byte[] payload = java.util.Arrays.copyOfRange(data, 14, data.length);
      if (flags == 1) {
        String text = new String(payload, StandardCharsets.UTF_8);
        received.add(text);
        voiceControl(socket, stream, new JSONObject(text));
      } else if (payload.length > 1 && payload[0] == 0x01) {
        uplink(socket, stream, payload);
      }
    }

    private synchronized void uplink(WebSocket socket, VoiceStream stream, byte[] payload) {
      if (stream.awaiting) return;
      stream.turnPcm.write(payload, 1, payload.length - 1);
      int ms = stream.turnMs();
      if (ms - stream.reportedMs >= PARTIAL_EVERY_MS) {
        stream.reportedMs = ms;
        control(socket, stream, json("type", "partial_transcript", "text", "heard " + ms + " ms"));
      }
      if (ms >= TURN_MS) {
        String turnId = "t" + stream.call.turns.incrementAndGet();
        byte[] pcm = stream.turnPcm.toByteArray();
        stream.call.clips.put(turnId, wav(pcm, stream.sampleRate));
        String text = "heard " + ms + " ms of audio, peak " + peak(pcm);
        stream.awaiting = true;
        stream.turnPcm.reset();
        stream.reportedMs = 0;
        control(socket, stream, json("type", "final_transcript", "turnId", turnId, "text", text));
        control(socket, stream, json("type", "awaiting_reply", "turnId", turnId, "userText", text));
      }
    }

    private void voiceControl(WebSocket socket, VoiceStream stream, JSONObject control) throws Exception {
      switch (control.optString("type")) {
        case "npc_reply": {
          String turnId = control.optString("turnId");
          String generationId = control.optString("generationId", "reactive:" + turnId);
          byte[] clip = stream.call.clips.get(turnId);
          if (clip == null) {
            control(socket, stream, json("type", "error", "code", "turn_unknown", "message", turnId, "fatal", false));
            return;
          }
          control(socket, stream, json("type", "state", "state", "speaking", "generationId", generationId));
          socket.send(ByteString.of(cgs1(stream, rvv2(generationId, turnId, "audio/wav", clip))));
          return;
        }
        case "playback_done":
        case "interrupt":
          synchronized (this) {
            stream.awaiting = false;
          }
          control(socket, stream, json("type", "state", "state", "listening"));
          return;
        default:
          // asr_suspend, npc_speak and the rest are taken as they come.
      }
    }

    /** Session control goes out as text with protocolVersion 1 and the stream's id. */
    private void control(WebSocket socket, VoiceStream stream, String frame) {
      try {
        socket.send(new JSONObject(frame).put("protocolVersion", 1).put("streamId", stream.streamId).toString());
      } catch (org.json.JSONException e) {
        throw new IllegalArgumentException(e);
      }
    }
  }

  static String json(Object... kv) {
    try {
      JSONObject out = new JSONObject();
      for (int i = 0; i < kv.length; i += 2) out.put((String) kv[i], kv[i + 1]);
      return out.toString();
    } catch (org.json.JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  static int peak(byte[] pcm) {
    int peak = 0;
    for (int i = 0; i + 1 < pcm.length; i += 2) peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
    return peak;
  }

  /** A 16-bit mono WAV of at most MAX_CLIP_MS of [pcm]. */
  static byte[] wav(byte[] pcm, int rate) {
    int length = Math.min(pcm.length, rate * 2 * MAX_CLIP_MS / 1000) & ~1;
    ByteBuffer out = ByteBuffer.allocate(44 + length).order(ByteOrder.LITTLE_ENDIAN);
    out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + length).put("WAVE".getBytes(StandardCharsets.US_ASCII));
    out.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
    out.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(length).put(pcm, 0, length);
    return out.array();
  }

  /** RVV2: 16-byte little-endian header, then generation id, turn id, MIME type and the clip. */
  static byte[] rvv2(String generationId, String turnId, String mime, byte[] audio) {
    byte[] gen = generationId.getBytes(StandardCharsets.UTF_8);
    byte[] turn = turnId.getBytes(StandardCharsets.UTF_8);
    byte[] type = mime.getBytes(StandardCharsets.UTF_8);
    ByteBuffer out = ByteBuffer.allocate(16 + gen.length + turn.length + type.length + audio.length).order(ByteOrder.LITTLE_ENDIAN);
    out.put("RVV2".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) 1)
        .putShort((short) gen.length).putShort((short) turn.length).putShort((short) type.length).putInt(audio.length);
    return out.put(gen).put(turn).put(type).put(audio).array();
  }

  /** CGS1: 14-byte big-endian header (magic, version 1, flags 0, stream id, sequence from 1). */
  static byte[] cgs1(VoiceStream stream, byte[] payload) {
    ByteBuffer out = ByteBuffer.allocate(14 + payload.length).order(ByteOrder.BIG_ENDIAN);
    out.put("CGS1".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) 0)
        .putInt((int) stream.streamId).putInt((int) stream.downSeq.incrementAndGet());
    return out.put(payload).array();
  }
}
