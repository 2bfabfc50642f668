/*
 * Decodes a page's binary records into the DataBlock it was given. parseRecords reads the header
 * once through parseHeader, which fills block fields and the title, then walks tag-length-body
 * records. parseAttributes decodes each body into an Element, and the tag plus subtype decide
 * whether it is stored as it is, as a SelectField scanned inline, or as a FormField filled by
 * parseInputAttributes. Forms met inside bodies go to block.forms, and later fields join the
 * form with a matching index, so a form must come first. dataOffset keeps the read position, so a
 * call with a longer buffer resumes after the last complete record.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

// разбирает бинарные данные страницы в дерево элементов блока
public final class PageDecoder extends AttributeReader {

    /**
     * Smallest positive count seen so far among subtype 0x02 elements when findNextPage is on; 0
     * means none yet, and then any positive count is taken.
     */
    private int nextPageNumber = 0;
    /**
     * When true, parseRecords inspects non-field elements of subtype 0x02 to pick nextPageUrl.
     */
    private boolean findNextPage = false;
    /**
     * String attribute 110 of the element that gave the current nextPageNumber; it stays null if
     * no such element was found.
     */
    public String nextPageUrl = null;

    /**
     * Set only when parseHeader succeeds, so a failed or short header is tried again on the next
     * parseRecords call with the same or longer data.
     */
    public boolean headerParsed = false;
    /**
     * Byte offset just past the last fully processed record; parseRecords resumes here once the
     * header is parsed, and it is not advanced over a record whose body is not yet fully in the
     * buffer.
     */
    public int dataOffset = 0;
    /**
     * Receives the page title from header field 0x9B and, in parseAttributes, from attribute 0x9C.
     */
    private CacheEntry handler;
    // класс используется для парсинга
    public PageDecoder(CacheEntry handler, DataBlock block, boolean findNextPage) {
        // сохраняем обработчик, через который передается заголовок страницы
        this.handler = handler;
        // block is inherited and is the DataBlock that every record, form and label list is
        // written into; parseRecords does nothing while it is null.
        this.block = block;
        this.findNextPage = findNextPage;
    }
    // метод производит парсинг заголовка бинарной записи
    private int parseHeader(byte[] data) {
        // len is a scratch value reused by the optional-field cases below; any exception
        // thrown while reading returns -1 and leaves headerParsed false.
        int len = 0;
        try {

            // минимальный размер записи - не меньше 6 байт
            if ((data == null) || (data.length < 6))
                return -1;

            // пропускаем первые шесть байт
            int offset = 6;

            // проверяем тип первого атрибута
            short tagType = readTag(data, offset);
            offset += tagSize(data, offset);

            // должно быть значение 0x21
            if (tagType != 0x21) {
                return -1;
            }

            // читаем длину данных
            int headerLength = readLength(data, offset);
            offset += lengthSize(data, offset);

            // граница заголовка должна попадать в границы записи
            int end = headerLength + offset - 1;
            // With a length of 40 and the body starting at offset 9, end is 48, and the
            // optional-field loop below runs while the offset is under 48.
            if (end > data.length) {
                return -1;
            }

            // пропускаем три значения
            offset += valueSize(data, offset);
            offset += valueSize(data, offset);
            offset += valueSize(data, offset);

            // читаем размер страницы
            block.size = readValue(data, offset);
            offset += valueSize(data, offset);

            // читаем опциональные поля заголовка
            while (offset < end) {

                // получаем тип поля
                tagType = readTag(data, offset);
                offset += tagSize(data, offset);

                // разбираем значение поля
                switch (tagType) {
                    // заголовок страницы
                    case 0x9B:
                        // читаем длину данных
                        len = readLength(data, offset);
                        offset += lengthSize(data, offset);

                        // читаем байты строки
                        if (len < 0 || len > data.length - offset) {
                            // A negative length, or one running past the buffer, fails the whole
                            // header rather than truncating the title.
                            return -1;
                        }
                        byte[] titleBytes = new byte[len];
                        System.arraycopy(data, offset, titleBytes, 0, len);
                        offset += len;

                        // получаем саму строку
                        try {
                            // The title bytes are decoded as UTF-8 and pushed to the handler at
                            // once; if the encoding is unsupported, the title is not set and
                            // parsing goes on.
                            String title = new String(titleBytes, "UTF-8");
                            // меняем заголовок
                            handler.setTitle(title);
                        } catch (UnsupportedEncodingException e) {
                        }
                        break;
                    case 0x08:
                        // читаем цвет фона
                        // Only the low 24 bits are kept as the color, so a stored 0x80112233
                        // becomes 0x112233; the field always takes four bytes.
                        block.color = readDword(data, offset) & 0x00FFFFFF;
                        offset += 4;
                        break;
                case 0x0C:
                    // читаем идентификатор
                    block.code = data[offset++];
                    
                    // далее зависит от идентификатора
                    switch (block.code) {
                        // Code 58 is followed by a label list that parseLabelEntries reads up to
                        // end or the next 0x0C tag; its return value is the number of bytes
                        // consumed, which moves the header offset past the list.
                        case 58:
                            // читаем список параметров
                            offset += parseLabelEntries(block.metaList, data,
                                    offset, end);
                        default:
                            break;
                    }
                    break;
                    // version
                case 0x0E:
                    // The version is one raw byte, taken as signed.
                    block.version = data[offset++];
                    break;
                    // пропускаем остальные данные
                default:
                    // Unknown optional fields are stepped over with skipValue, and the loop goes
                    // on to the next tag.
                    offset += skipValue(data, tagType, offset);
                    break;
                }
            }
            // The returned offset is where the first page record starts; parseRecords stores it in
            // dataOffset.
            headerParsed = true;
            return offset;
        } catch (Exception err) {
            return -1;
        }
    }
    // метод извлекает записи из бинарных данных в дерево элементов и
    // атрибутов
    public final void parseRecords(byte[] data) {

        // Returns silently on a null block or empty data, on a failed header, and whenever the
        // buffer ends inside a record, so it can be called again after more bytes arrive.
        int formIndex = 0;

        if (block == null) {
            return;
        }
        // проверяем страницу на правильность
        if ((data == null) || (data.length == 0))
            return;

        int offset = 0;
        int totalLen = 0;
        // производим парсинг заголовка
        // в случае успеха будем иметь новое значение смещения в байтах
        if (!headerParsed) {
            // The header is parsed only on the first successful call; later calls go straight to
            // dataOffset.
            offset = parseHeader(data);
            if (offset < 0) {
                return;
            }
            dataOffset = offset;
        } else
            offset = dataOffset;

        // обработка записи, составление дерева
        int endOffset = data.length;
        // Each pass reads one record, made of a tag, a length and a body of that many bytes;
        // parseAttributes decodes the body into e before the tag and subtype choose how the
        // element is stored.
        try {

            // выполняем парсинг пока не достигли конца
            while (offset < endOffset) {

                // создаем очередной элемент
                Element e = new Element(block);

                //  получаем идентификатор атрибута и сдвигаемся на его размер
                short tagType = readTag(data, offset);
                offset += tagSize(data, offset);
                // A tag at the very end of the buffer, with no length after it, ends the call
                // without moving dataOffset, so the record is read again next time.
                if (data.length <= offset) {
                    return;
                }
                // тип поля формы, 127 - элемент не является полем формы
                byte elType = 127;
                short subType = -1;

                // устанавливаем тег атрибута
                e.tag = tagType;

                // получаем длину значения
                totalLen = readLength(data, offset);

                // увеличиваем смещение
                offset += lengthSize(data, offset);

                // проверяем достаточно ли данных для обработки
                if (endOffset < offset + totalLen) {
                    // A body that runs past the buffer ends the call before any of it is parsed,
                    // leaving dataOffset at this record's start.
                    return;
                }
                // парсим оставшуюся часть данных
                parseAttributes(e, data, offset, totalLen);
                // The subtype is integer attribute 12 of the parsed element; together with the
                // record tag it decides the field type, so tag 0x1E with subtype 0x53 gives type
                // 12 and with 0x30 gives type 0.
                subType = (short)e.getInt((short) 12);
                switch (tagType) {
                    // Tag 0x08 records of subtype 0x5C or 0x63 stay plain elements but are also
                    // added to every form in block.forms whose index equals their attribute 0xC9; the
                    // loop does not stop at the first match, so forms sharing an index all get the
                    // element.
                    case 0x08:
                        switch (subType) {
                            case 0x5C:
                            case 0x63:
                                formIndex = e.getInt((short)0xC9);

                                // добавляем элемент в поля формы с указанным индексом
                                if (block.forms != null && formIndex != Integer.MIN_VALUE) {
                                        for (int i = 0; i <block.forms.size();
                                                i++) {
                                            MultipartForm form =(MultipartForm) block.forms
                                                    .get(i);

                                            if (form.index == formIndex) {
                                                form.fields.addElement(e);
                                            }
                                        }
                                }
                        }
                        break;
                    case 0x15:
                        if (subType == 0x30) {
                            elType = 5;
                        }
                        
                        break;
                    case 0x16:
                        if (subType == 0x48) {
                            elType = 4;
                        }
                        break;
                    case 0x17:
                        // Tag 0x17 gives type 4 whatever its subtype, while tag 0x16 needs subtype
                        // 0x48.
                        elType = 4;
                        break;

                    case 0x1E:
                        if (subType == 0x30) {
                            elType = 0;
                        } else if (subType == 0x53) {
                            elType = 12;
                        }

                        break;
                    case 0x13:
                        elType = 2;

                        break;
                    case 0x0F:
                        if (subType == 0x30) {
                            elType = 0;
                        }
                        break;
                    case 0x24:
                        if (subType == 0x30) {
                            elType = 6;
                        }
                        break;
                    case 0x03:
                        if (subType == 0x30) {
                            elType = 0;
                        }
                        break;
                    default:
                        break;
                }
                // Type 127 means the element is not a form field; any other type makes a
                // SelectField for type 4 from tag 0x16 or 0x17, or a FormField otherwise.
                if (elType != 127) {

                    if ((elType == 4) &&
                            ((e.tag == 0x16) || (e.tag == 0x17))) {
                        // создаем список выбора
                        SelectField sel = new SelectField(e.root);

                        // The scan below uses e.offset and e.length, which parseAttributes set to
                        // the attribute bytes after the geometry.
                        sel.copyFrom(e);

                        // читаем опции, группы и атрибуты списка
                        int pos = e.offset;
                        int plen = e.length;
                        // List attributes are scanned only if the region is non-empty and fits in
                        // the buffer; otherwise the list is added with its defaults.
                        if (plen > 0 && data.length >= plen + pos) {
                            int plimit = plen + pos;
                            while (pos < plimit) {
                                short aType = readTag(data, pos);
                                pos += tagSize(data, pos);
                                switch (aType) {
                                    // вложенный элемент: 64 - опция, 63 - группа
                                    case 0x0C: {
                                        // The byte after a 0x0C tag is a kind code; kinds other
                                        // than 64 and 63 are stepped over by that one byte only.
                                        short kind = data[pos];
                                        pos++;
                                        if (kind == 64) {
                                            SelectOption option = new SelectOption(sel);
                                            short oType = readTag(data, pos);
                                            pos += tagSize(data, pos);
                                            // Option attributes are read until the next 0x0C tag,
                                            // which starts the following nested element, or until
                                            // the list region ends.
                                            while (oType != 0x0C && pos < plimit) {
                                                int olen = readLength(data, pos);
                                                pos += lengthSize(data, pos);
                                                switch (oType) {
                                                    case 0x90: {
                                                        String temp = readString(data, pos, olen);
                                                        // An option counts as selected when its 0x90 string
                                                        // ends with "selected" or "true" in any case;
                                                        // chosenIndex then becomes the index this option
                                                        // gets when it is appended, so it is 2 when two
                                                        // entries are already in options.
                                                        if (temp != null
                                                                && (temp.toLowerCase().endsWith("selected")
                                                                || temp.toLowerCase().endsWith("true"))) {
                                                            option.selected = true;
                                                            if (sel.options != null) {
                                                                sel.chosenIndex = sel.options.size();
                                                            } else {
                                                                sel.chosenIndex = 0;
                                                            }
                                                        } else {
                                                            option.selected = false;
                                                        }
                                                        pos += olen;
                                                        break;
                                                    }
                                                    case 0x9B:
                                                        option.value = readString(data, pos, olen);
                                                        pos += olen;
                                                        break;
                                                    case 0xA0:
                                                        option.text = readString(data, pos, olen);
                                                        pos += olen;
                                                        break;
                                                    case 0xB6:
                                                        option.title = readString(data, pos, olen);
                                                        pos += olen;
                                                        break;
                                                    // значение хранится в самом поле длины
                                                    case 0xC7:
                                                    case 0xC9:
                                                        break;
                                                    case 0xC8:
                                                        // depth is the number held in the length field
                                                        // itself, and no body follows it.
                                                        option.depth = olen;
                                                        break;
                                                    default:
                                                        pos += olen;
                                                        break;
                                                }
                                                // A next tag is read only while bytes remain, so at
                                                // the region end the loop stops with the last tag
                                                // already consumed.
                                                if (pos < plimit) {
                                                    oType = readTag(data, pos);
                                                    pos += tagSize(data, pos);
                                                }
                                            }
                                            // возвращаемся к тегу следующего вложенного элемента
                                            if (oType == 0x0C) {
                                                // Stepping back one byte relies on the 0x0C tag
                                                // taking a single byte.
                                                pos--;
                                            }
                                            // Options and groups share one vector in document
                                            // order, so indexes into options count groups too.
                                            sel.options.addElement(option);
                                            continue;
                                        }
                                        if (kind == 63) {
                                            RadioGroup group = new RadioGroup(sel);
                                            short gType = readTag(data, pos);
                                            pos += tagSize(data, pos);
                                            // Group attributes use the same layout as option
                                            // attributes, but every value, including 0x92, is
                                            // stepped over by its full length after being read.
                                            while (gType != 0x0C && pos < plimit) {
                                                int glen = readLength(data, pos);
                                                int gpos = pos + lengthSize(data, pos);
                                                switch (gType) {
                                                    case 0x74:
                                                        group.groupName = readString(data, gpos, glen);
                                                        break;
                                                    case 0x92:
                                                        // groupIndex is taken from a one-byte value; any
                                                        // other length sets it to 0.
                                                        if (glen == 1) {
                                                            group.groupIndex = data[gpos];
                                                            break;
                                                        }
                                                        group.groupIndex = 0;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                pos = gpos + glen;
                                                if (pos < plimit) {
                                                    gType = readTag(data, pos);
                                                    pos += tagSize(data, pos);
                                                }
                                            }
                                            // возвращаемся к тегу следующего вложенного элемента
                                            if (gType == 0x0C) {
                                                pos--;
                                            }
                                            sel.options.addElement(group);
                                        }
                                        // A group, or an unknown kind, continues the scan without
                                        // falling into the next case.
                                        continue;
                                    }
                                    case 0x66: {
                                        int slen = readLength(data, pos);
                                        int spos = pos + lengthSize(data, pos);
                                        String temp = readString(data, spos, slen);
                                        // The list is disabled when the 0x66 string ends with
                                        // "disabled" in any case, and enabled for any other or
                                        // missing value.
                                        if (temp != null && temp.toLowerCase().endsWith("disabled")) {
                                            sel.disabled = true;
                                        } else {
                                            sel.disabled = false;
                                        }
                                        pos = spos + slen;
                                        continue;
                                    }
                                    case 0x7E: {
                                        int slen = readLength(data, pos);
                                        int spos = pos + lengthSize(data, pos);
                                        String temp = readString(data, spos, slen);
                                        // Multiple selection is on only for the strings "true" or
                                        // "multiple", compared without case.
                                        if (!"true".equalsIgnoreCase(temp) && !"multiple".equalsIgnoreCase(temp)) {
                                            sel.multiple = false;
                                        } else {
                                            sel.multiple = true;
                                        }
                                        pos = spos + slen;
                                        continue;
                                    }
                                    case 0x7F: {
                                        int slen = readLength(data, pos);
                                        int spos = pos + lengthSize(data, pos);
                                        sel.name = readString(data, spos, slen);
                                        pos = spos + slen;
                                        continue;
                                    }
                                    case 0x92:
                                        // For 0x92 only the length field is skipped, with no body
                                        // after it.
                                        pos += lengthSize(data, pos);
                                        continue;
                                    // индекс формы, к которой относится список
                                    case 0xC9: {
                                        // For 0xC9 the form index sits in the length field; the
                                        // first form in block.forms with that index, if any, receives
                                        // the list, and a value of Integer.MIN_VALUE is ignored.
                                        int index = readLength(data, pos);
                                        MultipartForm form = null;
                                        if (index != Integer.MIN_VALUE && sel.root.forms != null) {
                                            for (int i = 0; i < sel.root.forms.size(); i++) {
                                                form = (MultipartForm) sel.root.forms.get(i);
                                                if (form.index == index) {
                                                    break;
                                                }
                                                form = null;
                                            }
                                            if (form != null && form.fields != null) {
                                                form.fields.addElement(sel);
                                            }
                                        }
                                        pos += lengthSize(data, pos);
                                        continue;
                                    }
                                    default:
                                        pos += skipValue(data, aType, pos);
                                        continue;
                                }
                            }
                            // если выбранная опция не задана, выбираем первую опцию
                            if (sel.chosenIndex == 0) {
                                for (int i = 0; i < sel.options.size(); i++) {
                                    if (sel.options.elementAt(i) instanceof SelectOption) {
                                        sel.chosenIndex = i;
                                        break;
                                    }
                                }
                            }
                            // The page's own choice is the default that applyDefaults restores.
                            sel.defaultIndex = sel.chosenIndex;
                        }
                        // The list is added to the block even when its attribute region was empty
                        // or did not fit.
                        block.elements.add(sel);
                    } else {
                        // Any other field type becomes a FormField whose type is the code chosen
                        // above; parseInputAttributes then fills its value, flags, name and form
                        // from the same attribute region.
                        FormField input = new FormField(block);

                        // вызываем метод для копирования данных
                        input.copyFrom(e);
                        input.type = elType;
                        
                        // инициализируем параметры
                        parseInputAttributes(input, data, e.offset, e.length);
                        block.elements.add( input);
                    }
                } else {
                    // обрабатываем параметры если это требуется
                    if (findNextPage && subType == 0x02) {
                        int count = TextUtil.parseCount(e.getString((short)0x9B));

                        if (count > 0) {
                            if ((nextPageNumber == 0) || (count <= nextPageNumber)) {
                                // запоминаем первое или наименьшее значение
                                nextPageNumber = count;

                                nextPageUrl = e.getString((short)110);
                            }
                        }
                    }

                    // Elements that are not form fields, including the 0x08 elements added to
                    // forms, are stored as they are.
                    block.elements.add(e);
                }
                offset += totalLen;
                // dataOffset moves only after a whole record is handled, marking where the next
                // call resumes.
                dataOffset = offset;
            }

        } catch (ArrayIndexOutOfBoundsException err) {
        }
    }
    // метод выполняет парсинг параметров полученной записи и добавление в
    // блок
    private void parseAttributes(Element e, byte[] data, int offset, int nlen) {
        // Reads the body of one element into e: geometry first unless the tag is 0x08, then tagged
        // attributes up to offset + nlen. It calls itself for nested children, and it adds forms
        // to block.forms and label lists to block.metaList as it meets them.
        int len = 0;
        // parseName is set by a 0x0C attribute whose kind byte is 0x5F, and it only affects 0x9C
        // attributes that come after it in the same body.
        boolean parseName = false;
        // формируем смещение границу расположения данных
        int aoffs = offset;
        int limit = offset + nlen;

        // для всех записей, кроме 0x08, сначала идут координаты и размеры
        if (e.tag != 0x08) {
            e.left = readValue(data, aoffs);
            aoffs += valueSize(data, aoffs);

            e.top = readValue(data, aoffs);
            aoffs += valueSize(data, aoffs);

            e.width = readValue(data, aoffs);
            aoffs += valueSize(data, aoffs);

            e.height = readValue(data, aoffs);
            aoffs += valueSize(data, aoffs);
        }

        // запоминаем расположение оставшихся атрибутов
        e.offset = aoffs;
        // e.offset and e.length keep the attribute region after the geometry, so parseRecords can
        // scan it again for list and field attributes.
        e.length = limit - aoffs;
        while (aoffs < limit && aoffs <= data.length) {
            // перед обработкой данных учитываем смещение - идентификацию
            // размера параметра
            int iSize = tagSize(data, aoffs);

            // получаем тип аттрибута
            short aType = readTag(data, aoffs);
            aoffs += iSize;
            switch (aType) {
                // вложенные элементы
                case 0x0D:
                    // 0x0D holds a run of nested records, each a tag, a length and a body that is
                    // parsed recursively into its own Element with the same root.
                    len = readLength(data, aoffs);
                    AttributeMap childList = new AttributeMap();
                    aoffs += lengthSize(data, aoffs);
                    int childLimit = aoffs + len;

                    // разбираем вложенные элементы
                    while ((aoffs < childLimit) && (aoffs <= data.length)) {

                        Element el = new Element(e.root);

                        int lSize = tagSize(data, aoffs);
                        short sType = readTag(data, aoffs);

                        aoffs += lSize;
                        el.tag = sType;
                        len = readLength(data, aoffs);
                        aoffs += lengthSize(data, aoffs);
                        parseAttributes(el, data, aoffs, len);

                        aoffs += len;
                        childList.add(el);
                    }
                    // len is reused here to hold the child count; e.children stays unset when
                    // there are no children.
                    len = childList.size();

                    if (len > 0) {
                        e.children = new Element[len];
                        for (int i = 0; i < len; i++) {
                            e.children[i] = (Element) childList.get(i);
                        }
                    }
                    break;
                case 0x9C:
                    // The 0x9C string becomes the page title only for a 0x08 element whose block
                    // has no name yet, and only after an earlier 0x5F option in the same body;
                    // otherwise it is skipped.
                    if (parseName && (8 == e.tag) && (e.root.name == null)) {
                        len = readLength(data, aoffs);
                        aoffs += lengthSize(data, aoffs);

                        handler.setTitle(readString(data, aoffs, len));
                        aoffs += len;
                    } else {
                        aoffs += skipValue(data, aType, aoffs);
                    }
                    break;
                // флаги
                case 0x09:
                    // Flags always take two bytes.
                    e.flags = readFlags(data, aoffs);
                    aoffs += 2;
                    break;
                // дополнительные опции
                case 0x0C:
                    // A kind byte of 0x21, 0x61, 0x65 or 0x73 starts a form; these kinds map to
                    // versions 0, 1, 3 and 2 in that order.
                    if (data[aoffs] == 0x21 ||
                            data[aoffs] == 0x61 ||
                            data[aoffs] == 0x65 ||
                            data[aoffs] == 0x73) {

                        MultipartForm multiform = new MultipartForm();

                        switch (data[aoffs]) {
                            case 0x21:
                                multiform.version = 0;
                                break;
                            case 0x61:
                                multiform.version = 1;
                                break;
                            case 0x65:
                                multiform.version = 3;
                                break;
                            case 0x73:
                                multiform.version = 2;
                                break;
                            default:
                                break;
                        }
                        aoffs++;
                        // атрибуты формы читаются отдельным смещением,
                        // основное смещение при этом не сдвигается
                        int flen = limit - aoffs;
                        int pos = aoffs;
                        // flen is the number of bytes from after the kind byte to the end of
                        // this element's body; the form attributes are read only if it is non-zero
                        // and fits in the buffer.
                        if (flen != 0) {
                            if (data.length >= pos + flen) {
                                int flimit = flen + pos;
                                while (pos < flimit) {
                                    // получаем тип аттрибута
                                    short fType = readTag(data, pos);
                                    pos += tagSize(data, pos);

                                    switch (fType) {
                                        case 0x45: // title
                                            len = readLength(data, pos);
                                            pos += lengthSize(data, pos);
                                            multiform.action = readString(data, pos, len);
                                            pos += len;
                                            break;
                                        case 0x67: // charset
                                            len = readLength(data, pos);
                                            pos += lengthSize(data, pos);
                                            multiform.charset = readString(data, pos, len);
                                            pos += len;
                                            break;
                                        case 0x6e: // action
                                            len = readLength(data, pos);
                                            pos += lengthSize(data, pos);
                                            multiform.action = readString(data, pos, len);
                                            pos += len;
                                            break;
                                        case 0xad: // dirty
                                            len = readLength(data, pos);
                                            pos += lengthSize(data, pos);
                                            String dirty = readString(data, pos, len);
                                            // dirty is set only by the string "true" after
                                            // trimming, compared without case; other values leave
                                            // it as it was.
                                            if (dirty != null) {
                                                dirty = dirty.trim();
                                                if (dirty.equalsIgnoreCase("true")) {
                                                    multiform.dirty = true;
                                                }
                                            }

                                            pos += len;
                                            break;
                                        case 0x7d: // type
                                            len = readLength(data, pos);
                                            pos += lengthSize(data, pos);
                                            String type = readString(data, pos, len);
                                            type = type.toLowerCase();
                                            // A type string ending in "get" in any case gives
                                            // method 1, and any other gives 0, so "GET"
                                            // gives 1 and "post" gives 0.
                                            if (type.endsWith("get")) {
                                                multiform.method = 1;
                                            } else {
                                                multiform.method = 0;
                                            }
                                            pos += len;
                                            break;
                                        case 0xc8:
                                            // For 0xC8 only the length field is skipped, with no
                                            // body after it.
                                            pos += lengthSize(data, pos);
                                            break;
                                        case 0xc9: // index
                                            // The form index is the number held in the length
                                            // field; fields and lists later find this form by
                                            // comparing against it.
                                            multiform.index = readLength(data, pos);
                                            pos += lengthSize(data, pos);
                                            break;
                                        default:
                                            pos += skipValue(data, fType,
                                                    pos);
                                    }
                                }
                            }
                        }
                        // Forms are appended to block.forms in the order met, and a field or list can
                        // only join a form that is already in the list when it is parsed.
                        block.forms.add(multiform);

                    } else {
                        // Kind 0x3A starts a label list read into block.metaList up to the end of
                        // this body; aoffs moves past the kind byte and the bytes the list
                        // consumed.
                        if (data[aoffs] == 0x3A) {
                            aoffs++;
                            aoffs += parseLabelEntries(block.metaList, data, aoffs, limit);
                        } else {
                            if (data[aoffs] == 0x5F) {
                                parseName = true;
                            }
                            aoffs += skipValue(data, aType, aoffs);
                        }
                    }
                    break;
                default:
                    // Every other attribute is stepped over with skipValue.
                    aoffs += skipValue(data, aType, aoffs);
                    break;
            }
        }
    }
    // статический метод читает список параметров до первого тега 0x0C,
    // возвращает количество прочитанных байт
    private static int parseLabelEntries(Vector labels, byte[] data, int offset,
            int limit) {
        // получаем смещение
        int aoffs = offset;

        // Each XMLParameter collects one name (0x5F), value (0x71) and key (0x7F); when a field
        // already set on the current entry appears again, the entry is added to labels and a new
        // one is started. The loop stops before a 0x0C tag or at limit, an absolute offset, and
        // the result counts bytes from the start offset.
        short tagType;
        
        // создаем очередной параметр
        XMLParameter entry = new XMLParameter();
        
        while (offset < limit && (tagType = readTag(data, offset)) != 0x0C) {
            switch (tagType) {
                // For 5F "a", 71 "1", 5F "b", then 0x0C, the second name pushes {a, 1}, the loop
                // stops at 0x0C with that tag left unread, and {b} is added after the loop.
                case 0x5F:
                    // читаем данные строки
                    int pos = offset + tagSize(data, offset);
                    int len = readLength(data, pos);
                    pos += lengthSize(data, pos);
                    // добавляем значение
                    if (entry.name != null) {
                        // добавляем строку в список
                        labels.addElement(entry);
                        entry = new XMLParameter();
                    }
                    entry.name = readString(data, pos, len);
                    offset = pos + len;
                    break;
                case 0x71:
                    // читаем данные строки
                    pos = offset + tagSize(data, offset);
                    len = readLength(data, pos);
                    pos += lengthSize(data, pos);
                    if (entry.value != null) {
                        // добавляем строку в список
                        labels.addElement(entry);
                        entry = new XMLParameter();
                    }
                    entry.value = readString(data, pos, len);
                    offset = pos + len;
                    break;
                case 0x7F:
                    // читаем данные строки
                    pos = offset + tagSize(data, offset);
                    len = (readLength(data, pos));
                    pos += lengthSize(data, pos);
                    if (entry.key != null) {
                        // добавляем строку в список
                        labels.addElement(entry);
                        entry = new XMLParameter();
                    }
                    entry.key = readString(data, pos, len);
                    offset = pos + len;
                    break;
                default:
                    // An unknown tag ends the list, its bytes are not counted in the result, and
                    // the current entry is kept only if it has a name.
                    if (entry.name != null) {
                        // добавляем строку в список
                        labels.addElement(entry);
                    }
                    // возвращаем смещение
                    return offset - aoffs;
            }
        }
        // проверяем последнюю строку
        if (entry.name != null) {
            // At limit or at a 0x0C tag, the last entry is added only if it has a name.
            labels.addElement(entry);
        }
        // возвращаем смещение
        return offset - aoffs;
    }
    // метод производит инициализацию поля формы по его атрибутам
    private static void parseInputAttributes(FormField input, byte[] data,
            int offset, int limit) {

        // limit arrives as a length; an empty region, or one that runs past the buffer, leaves the
        // field unchanged.
        if ((limit <= 0) || (data.length < offset + limit)) {
            return;
        }
        // инициализируем значение поля
        input.value = "";

        // читаем параметры
        limit = offset + limit;

        // From here limit is the absolute end offset, and value is already the empty string for
        // fields without a 0xa0 attribute.
        int len = 0;
        String temp = null;

        // читаем список параметров
        while (offset < limit) {
            // получаем идентификатор параметра
            short tagType = readTag(data, offset);

            // сдвигаем смещение
            offset += tagSize(data, offset);

            switch (tagType) {
                case 0x53:
                    len = readLength(data, offset);
                    // увеличиваем
                    offset += lengthSize(data, offset);
                    // получаем строку
                    temp = readString(data, offset, len);
                    // The field is checked only when the 0x53 string is exactly "checked" in any
                    // case; any other string clears selected.
                    input.selected = false;

                    if (temp.toLowerCase().equals("checked")) {
                        input.selected = true;
                    }
                    offset += len;
                    break;
                case 0x94:
                    len = readLength(data, offset);
                    offset += lengthSize(data, offset);
                    // получаем строку
                    input.label = readString(data, offset, len);
                    offset += len;
                    break;
                case 0x66:
                    len = readLength(data, offset);
                    offset += lengthSize(data, offset);
                    temp = readString(data, offset, len);
                    // disabled and readOnly are set when their strings end with "disabled" or
                    // "readonly" in any case, and cleared otherwise.
                    if (temp != null && temp.toLowerCase().endsWith("disabled")) {
                        input.disabled = true;
                    } else {
                        input.disabled = false;
                    }
                    offset += len;
                    break;
                case 0x87:
                    len = readLength(data, offset);
                    offset += lengthSize(data, offset);
                    // получаем строку
                    temp = readString(data, offset, len);
                    if (temp != null && temp.toLowerCase().endsWith("readonly")) {
                        input.readOnly = true;
                    } else {
                        input.readOnly = false;
                    }

                    offset += len;
                    break;
                case 0x0B0:
                    len = readLength(data, offset);
                    offset += lengthSize(data, offset);
                    input.pattern = readString(data, offset, len);
                    offset += len;
                    break;

                case 0xa0:
                    // читаем данные строки
                    len = readLength(data, offset);
                    offset += lengthSize(data, offset);
                    input.value = readString(data, offset, len);
                    offset += len;
                    break;
                case 0x7f:
                    // читаем данные и записываем их в поле
                    len = readLength(data, offset);
                    offset += lengthSize(data, offset);
                    input.name = readString(data, offset, len);
                    offset += len;
                    break;
                    // индекс формы, к которой относится поле
                case 0x0C9:
                    // The form index is the number held in the length field; the first form with
                    // that index gets the field and becomes its form, and only the length field is
                    // skipped.
                    len = readLength(data, offset);
                    MultipartForm multiform = null;
                    if (input.root.forms != null && len != Integer.MIN_VALUE) {
                        for (int i = 0; i <input.root.forms.size(); i++) {
                            multiform =(MultipartForm) input.root.forms
                                    .get(i);

                            if (multiform.index ==len) {
                                break;
                            }
                            multiform = null;
                        }

                        if (multiform != null) {
                            if (multiform.fields != null) {
                                multiform.fields.addElement(input);
                                // записываем родительскую форму в элемент
                                input.form = multiform;
                            }
                        }
                    }

                    // пропускаем данные

                    offset += lengthSize(data, offset);
                    break;
                    // тип поля, неизвестные значения сбрасываются в 0
                case 0x9d:
                    // читаем данные
                    len = readLength(data, offset);
                    offset += lengthSize(data, offset);
                    // The type is the first value byte; a longer value, or a byte of 13 or more,
                    // resets it to 0, so a one-byte 4 stays 4 and a byte of 20 becomes 0.
                    input.type = data[offset];
                    if (len > 1) {
                        input.type = 0;
                    }
                    // проверяем значение
                    if ((input.type >= 0x0D) && (input.type != 0x0C)) {
                        input.type = 0;
                    }
                    offset += len;
                    break;
                default:
                    // Every other attribute is stepped over with skipValue.
                    offset += skipValue(data, tagType, offset);
                    break;
            }
        }
    }
}
