// Stand-in for the Azure Speech SDK (com.microsoft.cognitiveservices.speech): Azure's cloud speech
// service, the microphone and the speaker can't be had here. The configuration names the service
// that would be used.
package com.microsoft.cognitiveservices.speech;

public class SpeechConfig {

    private final String region;

    private SpeechConfig(String region) {
        this.region = region;
    }

    public static SpeechConfig fromSubscription(String subscriptionKey, String region) {
        return new SpeechConfig(region);
    }

    @Override
    public String toString() {
        return "SpeechConfig(" + region + ")";
    }
}
