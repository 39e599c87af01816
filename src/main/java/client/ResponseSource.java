package client;

public interface ResponseSource {
}
