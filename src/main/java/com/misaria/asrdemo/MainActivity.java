/*
 * Runs a live speech-to-text session: the user picks a language, taps the mic animation to open an
 * OkHttp WebSocket, and microphone PCM is streamed to the service while the text segments it
 * returns are shown in a read-only text area. Connecting sends two credential headers; when the
 * socket opens, a JSON config with sample rate, model and a fresh transaction id is sent, and only
 * then does the recording loop start on a single worker thread. That loop posts each audio chunk
 * to the main looper for sending, while server messages update segmentsMap and segmentOrder on the
 * UI thread. The volatile isRecording flag joins the threads: disconnectWebSocket sets it false,
 * which ends the loop and releases the recorder.
 */
package com.misaria.asrdemo;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    private static final String SOCKET_URL = "wss://speech-service.example";
    private static final String API_KEY_KEY = "x-api-key";
    private static final String CUSTOMER_ID_KEY = "x-customer-id";
    private static final int RECORD_AUDIO_PERMISSION_REQUEST_CODE = 1;
    private Spinner languageDropdown;
    private EditText textArea;
    private LottieAnimationView micButtonAnimationView;

    private View loadingOverlay;
    private ProgressBar loadingProgressBar;

    /**
     * Rate reported by the latest getSampleRate probe, 0 until a probe runs with permission
     * granted. It is written in onCreate, after a granted permission and by the recording thread,
     * but the recorder and the config each call getSampleRate again instead of reading this field.
     */
    private int deviceSampleRate = 0;

    private String selectedLanguage, selectedLanguageModel;

    private WebSocket webSocket;

    /**
     * One worker thread, so recording tasks run one after another in submission order and never
     * side by side.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Volatile so that the worker thread's loop sees the false written from the UI or socket
     * thread and leaves on its next check.
     */
    private volatile boolean isRecording = false;

    // track the segments based on textual data
    private final Map<String, SegmentData> segmentsMap = new HashMap<>();

    /**
     * Segment ids in the order they first arrived; segmentsMap holds the latest text per id. An id
     * is appended only when the map lacks it, so this list has no duplicates.
     */
    private final List<String> segmentOrder = new ArrayList<>();

    private OkHttpClient client;



    /**
     * One recognised segment as last reported by the server, with isComplete true only when that
     * message's type was "complete".
     */
    private class SegmentData {
        String text;
        boolean isComplete;

        SegmentData(String text, boolean isComplete) {
            this.text = text;
            this.isComplete = isComplete;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // refs to ui components

        languageDropdown = findViewById(R.id.languageSpinner);
        textArea = findViewById(R.id.textAreaEditText);
        textArea.setKeyListener(null); // make the text area read-only

        micButtonAnimationView = findViewById(R.id.micButtonAnimationView);

        loadingOverlay = findViewById(R.id.loadingOverlay);
        loadingProgressBar = findViewById(R.id.loadingProgressBar);


        // get the language array from the resources

        String[] languages = getResources().getStringArray(R.array.languages_array);
        ArrayAdapter<String> adapter= new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, languages);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageDropdown.setAdapter(adapter);

        // handle selection of a language by user
        languageDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The value comes straight from the languages array, so it is one of those labels
                // and never null.
                selectedLanguage = (String) parent.getItemAtPosition(position);

                Toast.makeText(MainActivity.this,
                        "Language Selected : "+selectedLanguage,
                        Toast.LENGTH_SHORT).show();

                // based on language select a model

                selectedLanguageModel = getModelForLanguage(selectedLanguage);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        // Asks for RECORD_AUDIO at startup when it is missing; the answer arrives later in
        // onRequestPermissionsResult.
        checkMicrophonePermission();

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();

        // BODY logs the headers and bodies of each request made through this client.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // keep the credentials out of the log
        loggingInterceptor.redactHeader(API_KEY_KEY);
        loggingInterceptor.redactHeader(CUSTOMER_ID_KEY);

        try {
            // Create an OkHttpClient with request logging

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(loggingInterceptor);

            // If building throws, client stays null, newWebSocket in connectToSocket then throws,
            // and its catch shows the error toast.
            client = builder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }



        // click listener on mic button
        micButtonAnimationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // isRecording turns true only once the socket has opened, so every tap before that
                // takes the connect branch.
                if(isRecording){
                    // already in recording state, so disconnect

                    // stop the lottie
                    micButtonAnimationView.cancelAnimation();
                    languageDropdown.setEnabled(true);
                    // Closes the socket, ends the recording loop and clears the shown segments.
                    disconnectWebSocket();
                    Toast.makeText(MainActivity.this,
                            "Disconnected from server.", Toast.LENGTH_SHORT).show();

                } else {
                    // need to connect

                    // set the loading text and execute
                    textArea.setText("Establishing Connection");
                    // disable the language dropdown
                    languageDropdown.setEnabled(false);
                    // Returns as soon as the request is queued; success or failure is reported
                    // later through the listener callbacks.
                    connectToSocket();


                    // ask for the microphone permission again if it is missing
                    checkMicrophonePermission();

                }

            }
        });



        // get the sample rate
        deviceSampleRate = getSampleRate();

    }

    /**
     * Maps the exact label strings of the languages array to model identifiers; any other string,
     * including a different case, returns null.
     */
    private String getModelForLanguage(String selectedLanguage) {

        switch (selectedLanguage){
            case "Hindi":
                return "hi-general-feb24-v1-8khz";
            case "Bengali":
                return "bn-general-jan24-v1-8khz";
            case "Marathi":
                return "mr-general-jan24-v1-8khz";
            case "Telugu":
                return "te-general-jan24-v1-8khz";
            case "Tamil":
                return "ta-general-jan24-v1-8khz";
            case "Kannada":
                return "kn-general-jan24-v1-8khz";
            default:
                return null;

        }

    }

    private void showLoadingOverlay() {
        loadingOverlay.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoadingOverlay() {
        loadingOverlay.setVisibility(View.GONE);
        loadingProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both permission requests in this class use this code, so either one is answered here. An
        // empty grantResults, which Android uses for an interrupted request, counts as a denial.
        if (requestCode == RECORD_AUDIO_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted!
                deviceSampleRate = getSampleRate();
            } else {
                // Permission denied, tell the user. A request made while another is open is
                // answered at once on the caller's thread, which may be the recording thread.
                runOnUiThread(() -> Toast.makeText(this, "Microphone permission is required for this app", Toast.LENGTH_SHORT).show());
            }
        }
    }

    private void startAudioRecordingAndSending() {
        // Set before the task is queued so the loop condition already holds when the worker
        // reaches it.
        isRecording = true;


        executorService.execute(new Runnable() {

            @Override
            public void run() {
                // Probes again on the worker thread; the probe opens a temporary AudioRecord and
                // releases it.
                int SAMPLE_RATE = getSampleRate();
                deviceSampleRate = SAMPLE_RATE;
                // getMinBufferSize returns bytes, but the buffer below is a short array of that
                // length, so it holds twice as many bytes: a minimum of 1280 gives short[1280],
                // which is 2560 bytes.
                int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

                // Only ERROR_BAD_VALUE is checked. The toast is posted to the UI thread because
                // this code runs on the worker.
                if (bufferSize == AudioRecord.ERROR_BAD_VALUE){
                    Log.e(TAG, "Invalid audio parameters");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "Invalid mic configuration...", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;

                }


                // The request is raised from the worker thread and this attempt ends, so recording
                // needs a new connection after the user grants permission.
                if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            RECORD_AUDIO_PERMISSION_REQUEST_CODE);
                    return;
                }

                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize);

                // A recorder that failed to initialise is released and the attempt ends here,
                // before startRecording is called on it.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.e(TAG, "AudioRecord not initialized");
                    audioRecord.release();
                    return;
                }

                audioRecord.startRecording();
                short[] buffer = new short[bufferSize];

                try {
                    // Each pass blocks in read until samples arrive; negative error codes and zero
                    // reads send nothing, and the loop checks the flag again.
                    while (isRecording) {
                        int readSize = audioRecord.read(buffer, 0, buffer.length);
                        if (readSize > 0) {
                            // copyOf trims the chunk to the samples actually read, so a short read
                            // does not resend old samples: 800 of 1280 shorts becomes 1600 bytes.
                            final byte[] byteBuffer = shortArrayToByteArray(Arrays.copyOf(buffer, readSize));
                            // Each chunk gets its own byte array, so later reads cannot change it
                            // while it waits. The main looper runs posts in order, so chunks go
                            // out in recording order.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                webSocket.send(ByteString.of(byteBuffer));
                            });
                        }

                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error recording or sending audio", e);
                } finally {
                    // Runs on a normal exit and after an exception, so the microphone is always
                    // stopped and freed when the loop ends.
                    audioRecord.stop();
                    audioRecord.release();
                }

            }
        });

    }


    @Override
    protected void onDestroy() {
        // end the recording and the connection, which would outlive the activity
        disconnectWebSocket();
        // shutdown lets a running loop finish; disconnectWebSocket has already cleared
        // isRecording, so the loop leaves after its current read.
        executorService.shutdown();
        super.onDestroy();
    }


    // utility arr to byte arr conversion
    private static byte[] shortArrayToByteArray(short[] shortArray) {
        // Two bytes per 16-bit sample.
        byte[] byteArray = new byte[shortArray.length * 2];
        for (int i = 0; i < shortArray.length; i++) {
            // Little-endian order
            byteArray[i * 2] = (byte) (shortArray[i] & 0xFF);
            // The high byte goes second: a sample of -2 (0xFFFE) becomes 0xFE then 0xFF, and
            // 0x1234 becomes 0x34 then 0x12.
            byteArray[i * 2 + 1] = (byte) ((shortArray[i] & 0xFF00) >> 8);
        }
        return byteArray;
    }



    /**
     * Returns true only when the permission is already held. Otherwise it starts a request and
     * returns false at once, since the answer is asynchronous. getSampleRate calls this too, so a
     * probe without permission also raises a request.
     */
    private boolean checkMicrophonePermission() {

        // request the permission if not already gotten
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Request the permission
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    RECORD_AUDIO_PERMISSION_REQUEST_CODE);
            return false;
        }

        return true;
    }


    private void showAppInfoPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("App Information");
        builder.setMessage("This app uses speech recognition and requires microphone permission to function properly. Please grant permission if you haven't already.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // NOP
            }
        });
        builder.create().show();
    }


    /**
     * Rebuilds the whole text from segmentOrder on every message. Partial segments get "..." and
     * every segment is followed by a space: a complete "hello" then a partial "wor" gives "hello
     * wor... ". It does nothing when not recording.
     */
    private void updateTextArea() {
        if (isRecording) {
            StringBuilder fullText = new StringBuilder();

            // build the segments
            for (String segmentId : segmentOrder) {
                SegmentData segmentData = segmentsMap.get(segmentId);
                if (segmentData != null) {
                    fullText.append(segmentData.text);
                    if (!segmentData.isComplete) {
                        fullText.append("...");
                    }
                    fullText.append(" ");
                }
            }

            textArea.setText(fullText.toString());

        }
    }

    // connect to the socket

    private void connectToSocket() {
        URI uri;
        try {
            // Parsing the constant URL can only fail if the constant is malformed; in that case a
            // toast is shown and no socket is opened.
            uri = new URI(SOCKET_URL);
        } catch (URISyntaxException e) {
            Log.e(TAG, "Error creating socket URI", e);
            Toast.makeText(this, "Error connecting to socket", Toast.LENGTH_SHORT).show();
            return;
        }

        // Both values are read from string resources and sent as headers on the upgrade request.
        final String API_KEY = getResources().getString(R.string.api_key);
        final String CUSTOMER_ID = getResources().getString(R.string.customer_id);

        Map<String, String> headersMap = new HashMap<>();
        headersMap.put(API_KEY_KEY, API_KEY);
        headersMap.put(CUSTOMER_ID_KEY, CUSTOMER_ID);

        Headers headers = Headers.of(headersMap);

        Request request = new Request.Builder()
                .url(uri.toString())
                .headers(headers)
                .build();

        try {
            // OkHttp runs these callbacks on its own threads, not the UI thread, so view changes
            // go through runOnUiThread.
            webSocket = client.newWebSocket(request, new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    super.onOpen(webSocket, response);

                    runOnUiThread(() -> textArea.setText("Configuring Model"));

                    Log.d(TAG, "WebSocket connection opened");
                    // A new id is made for every connection.
                    String transactionId = UUID.randomUUID().toString();

                    JSONObject config = new JSONObject();
                    try {
                        // Sends {"config":{"sample_rate":…,"model":…,"transaction_id":…}}.
                        // getSampleRate runs again here on the socket thread, and org.json drops
                        // the model key when the value is null.
                        config.put("config", new JSONObject()
                                .put("sample_rate", getSampleRate())
                                .put("model", selectedLanguageModel)
                                .put("transaction_id", transactionId));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.e(TAG, "Config:" + config.toString());
                    // send the config

                    webSocket.send(config.toString());
                    // The recording thread is started only after the config is sent, so the
                    // service has the config before any audio.
                    startAudioRecordingAndSending();
                    // Clears the "Configuring Model" placeholder before any segments arrive.
                    runOnUiThread(() -> textArea.setText(""));

                    // run on ui thread...

                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            micButtonAnimationView.playAnimation();
                        }
                    });



                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    super.onMessage(webSocket, text);

                    Log.d(TAG, "Received message from server: " + text);
                    // Parse server response

                    try {
                        // response text and segment id
                        JSONObject jsonObject = new JSONObject(text);
                        // optString returns "" for a missing key, so messages without a segment_id
                        // all share the "" entry and replace one another.
                        String segmentId = jsonObject.optString("segment_id");
                        String textResponse = jsonObject.optString("text");
                        // Any type other than "complete", including a missing one, marks the
                        // segment as partial.
                        boolean isComplete = "complete".equals(jsonObject.optString("type"));

                        // update the segments and the text area on the UI thread, which draws and
                        // clears them
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // if the segment is new, remember its position
                                if (!segmentsMap.containsKey(segmentId)) {
                                    // Only new ids are appended; a later message for the same id
                                    // replaces its text and keeps its place.
                                    segmentOrder.add(segmentId);
                                }

                                SegmentData segmentData = new SegmentData(textResponse, isComplete);
                                segmentsMap.put(segmentId, segmentData);

                                updateTextArea();
                            }
                        });


                    } catch (JSONException e) {
                        // Text that is not a JSON object is rethrown unchecked from this listener
                        // callback.
                        throw new RuntimeException(e);
                    }

                }

                @Override
                public void onMessage(WebSocket webSocket, ByteString bytes) {
                    super.onMessage(webSocket, bytes);
                    // Binary frames from the server are only logged.
                    Log.e(TAG, "OnMessage Bytes");
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    super.onClosing(webSocket, code, reason);


                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    super.onClosed(webSocket, code, reason);

                    Log.d(TAG, "WebSocket connection closed: " + reason);

                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    super.onFailure(webSocket, t, response);
                    Log.e(TAG, "onFailure......... " + response + t.getLocalizedMessage());
                    // end the recording and go back to the idle state, as a stop tap does
                    disconnectWebSocket();
                    runOnUiThread(() -> {
                        micButtonAnimationView.cancelAnimation();
                        languageDropdown.setEnabled(true);
                        Toast.makeText(MainActivity.this, "Error connecting to socket", Toast.LENGTH_SHORT).show();
                    });
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "Error creating WebSocket", e);
            Toast.makeText(this, "Error connecting to socket", Toast.LENGTH_SHORT).show();
        }

    }

    private void disconnectWebSocket() {
        // Does nothing before the first connection, when no socket exists yet.
        if (webSocket != null) {
            // 1000 is the WebSocket status code for a normal closure.
            webSocket.close(1000, "Disconnect requested");
            // The worker sees this on its next loop check and stops the recorder.
            isRecording = false;
            // The segment collections are cleared on the UI thread, where onMessage also changes
            // them, so they are only touched from that one thread.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textArea.setText("");
                    segmentsMap.clear();
                    segmentOrder.clear();
                }
            });
        }
    }


    // get the sample rate

    private int getSampleRate() {
        // Asks for 8000 Hz mono 16-bit and returns the rate the created AudioRecord reports; it
        // returns 0, and raises a permission request, when the microphone permission is missing.
        final int desiredSampleRate = 8000;
        final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        int actualSampleRate = 0;

        if (checkMicrophonePermission()) {
            // get the min buffer size
            int bufferSize = AudioRecord.getMinBufferSize(desiredSampleRate, channelConfig, audioFormat);

            // init AudioRecord with the desired sample rate and minimum buffer size
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    desiredSampleRate, channelConfig, audioFormat, bufferSize);

            actualSampleRate = audioRecord.getSampleRate();

            // release the AudioRecord resources
            audioRecord.release();
        } else {
            Log.w(TAG, "Microphone permission not granted, cannot get sample rate");
        }

        return actualSampleRate;
    }

}
