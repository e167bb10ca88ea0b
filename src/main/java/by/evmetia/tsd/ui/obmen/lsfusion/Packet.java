package by.evmetia.tsd.ui.obmen.lsfusion;

import java.util.ArrayList;
import java.util.List;

public class Packet {
    // непосредственные данные (передаваемой/получаемой) команды
    char idc; // идентификатор сообщения
    char err; // вспомогательное поле для ошибки
    List<String> data; // аргументы сообщения
    StringBuilder buffer; // буфер сообщения
    int timeout;

    // Конструктор пакета
    public Packet() {
        clear();
    }

    void clear() {
        timeout = 5000;
        idc = 0;
        err = 0; // вспомогательное поле для ошибки
        data = new ArrayList<>(); // аргументы сообщения
        buffer = new StringBuilder(); // буфер сообщения
    }
}
