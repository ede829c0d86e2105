// Stand-in for the Azure Speech SDK's KeywordRecognitionModel (see SpeechConfig): the keyword
// model file is only remembered.
package com.microsoft.cognitiveservices.speech;

public class KeywordRecognitionModel {

    private final String fileName;

    private KeywordRecognitionModel(String fileName) {
        this.fileName = fileName;
    }

    public static KeywordRecognitionModel fromFile(String fileName) {
        return new KeywordRecognitionModel(fileName);
    }
}
