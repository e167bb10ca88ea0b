package by.evmetia.tsd.ui.obmen.lsfusion;

import android.text.TextUtils;
import android.util.Log;

import by.brivenor.StopWatch;
import by.evmetia.tsd.global.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

public class Client {
	private Socket _socket = null;
	// номер текущего пакета
	private char _idp = 3;

	private InputStream _inputStream = null;

	String errorString = "";
	int error = 0;

	public boolean openConnection(int connectTimeOut) {
		closeConnection();

		boolean res = true;

		try {
			String server = Preferences.online.server;
			int port = Preferences.online.port;

			InetAddress host = InetAddress.getByName(server);
			_socket = new Socket();
			_socket.connect(new InetSocketAddress(host, port), connectTimeOut);

		} catch (UnknownHostException e) {
			errorString = e.getMessage();
			e.printStackTrace();
			res = false;
		} catch (IOException e) {
			errorString = e.getMessage();
			e.printStackTrace();
			res = false;
		} catch (Exception e) {
			errorString = e.getMessage();
			e.printStackTrace();
			res = false;
		}
		return res;
	}

	public boolean openConnection() {
		return openConnection(20000);
	}

	boolean checkIsOpen() {
		errorString = "";
		if (_socket == null || _socket.isClosed()) {
			errorString = "ERR_IO";
			return false;
		}
		return true;
	}

	public void closeConnection() {

		if (_socket != null) {
			if (!_socket.isClosed())
				try {
					_socket.close();
				} catch (IOException e) {
					Log.e(this.getClass().toString(), "Невозможно закрыть сокет: " + e.getMessage());
				}
		}

		_socket = null;
	}

	public int error() {
		return error;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		closeConnection();
	}

	boolean readPacket(Packet packet) {
		if (!checkIsOpen())
			return false;
		errorString = "";

		try {
			_inputStream = _socket.getInputStream();
			_socket.setSoTimeout(packet.timeout);
		} catch (IOException e1) {
			errorString = e1.getMessage();
			return false;
		}

		byte[] byteBuf = new byte[1];
		int n;
		char idc;
		char idp;
		ByteArrayOutputStream bufferOutputStream = new ByteArrayOutputStream();
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		try {
			while (true) {
				try {
					n = _inputStream.read(byteBuf, 0, 1);
				} catch (IOException e1) {
					errorString = e1.toString();
					return false;
				}

				if (stopWatch.getElapsedTimeMillis() > packet.timeout) {
					errorString = "Нет ответа от сервера";
					return false;
				}

				if (n > 0) {

					stopWatch.reset();

					if (byteBuf[0] != 2 && bufferOutputStream.size() == 0) {
						continue;
					}

					bufferOutputStream.write(byteBuf[0]);

					// пакет ещё не получен полностью
					if (bufferOutputStream.size() < 5 || byteBuf[0] != 3)
						continue;

					char b1 = (char) bufferOutputStream.toByteArray()[0];
					char b2 = (char) bufferOutputStream.toByteArray()[bufferOutputStream.size() - 1];
					if (b1 == 2 || b2 == 3) {
						String result = new String(bufferOutputStream.toByteArray(), 0, bufferOutputStream.size(),
								"cp1251");

						idp = result.charAt(1);
						idc = result.charAt(2);
						if (idp != _idp || idc != packet.idc) {
							bufferOutputStream.reset();
							continue;
						}

						packet.data.clear();
						char err;
						err = result.charAt(3);
						packet.err = err;
						error = 0;
						if (err != 0) // ошибка
						{
							error = err;
							errorString = result.substring(4, result.length() - 1);
							return false;
						}

						packet.data = Arrays.asList(result.substring(4, result.length() - 1).split("" + (char) 27, -1));
						break;
					}
				}

			}
		} catch (UnsupportedEncodingException e) {
			errorString = e.getMessage();
			return false;
		}
		return true;
	}

	public Socket socket() {
		return _socket;
	}

	boolean writePacket(Packet packet) {
		if (!checkIsOpen()) {
			return false;
		}
		errorString = "";

		StringBuilder writeStr = new StringBuilder();
		writeStr.append((char) 2);
		if (_idp == 255) {
			_idp = 3;
		}
		writeStr.append(++_idp);
		writeStr.append(packet.idc);
		if (packet.idc != '\u0004') {
			packet.data.add(0, Preferences.online.token);
		}

		writeStr.append(TextUtils.join((char) 27 + "", packet.data));

		if (packet.buffer.length() > 0) {
			writeStr.append((char) 27);
			writeStr.append(packet.buffer);
		}

		writeStr.append((char) 3);
		try {
			String info = writeStr.toString();
			byte[] buffer = info.getBytes("cp1251");
			_socket.getOutputStream().write(buffer);
			_socket.getOutputStream().flush();
		} catch (IOException e) {
			errorString = e.getMessage();
			return false;
		}

		return readPacket(packet);
	}
}
