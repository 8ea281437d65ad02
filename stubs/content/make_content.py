#!/usr/bin/env python3
"""Makes the app's binary content, deterministically (fixed dates, no randomness):
  src/main/assets/map.bson                     the destination tree (2 countries, 2 cities each, flags, thumbs, images)
  stubs/content/<country>/<country>.bson       country packs (info, visas, gallery, events, city list, a top POI)
  stubs/content/<country>/<country>.<city>.bson  city packs (POIs, map URLs, gallery, events, routes)
  stubs/content/<country>/maps/<city>.sqlitedb, <city>@2x.sqlitedb  offline maps (256x256 PNG tiles, zooms 12-15)
Images are solid-colour placeholder PNGs. Packs and maps are served by stubs/server/contentserver/ContentServer.java.
Run from the project root: python3 stubs/content/make_content.py
"""
import calendar
import datetime
import math
import os
import sqlite3
import struct
import zlib

BASE = 'http://localhost:18080'
ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
MTIME = 1767225600  # 2026-01-01 00:00:00 UTC, the files' Last-Modified


# --- BSON: only the types org.dorsalio.BSONReader reads ---
class I64(int):
    pass


class Bin(bytes):
    pass


def cstr(s):
    return s.encode('utf-8') + b'\0'


def element(k, v):
    if isinstance(v, bool):
        return b'\x08' + cstr(k) + (b'\x01' if v else b'\x00')
    if isinstance(v, I64):
        return b'\x12' + cstr(k) + struct.pack('<q', v)
    if isinstance(v, int):
        return b'\x10' + cstr(k) + struct.pack('<i', v)
    if isinstance(v, datetime.datetime):  # UTC
        return b'\x09' + cstr(k) + struct.pack('<q', calendar.timegm(v.timetuple()) * 1000)
    if isinstance(v, float):
        return b'\x01' + cstr(k) + struct.pack('<d', v)
    if isinstance(v, str):
        b = v.encode('utf-8') + b'\0'
        return b'\x02' + cstr(k) + struct.pack('<i', len(b)) + b
    if isinstance(v, Bin):  # subtype 0x02: the payload is int32 length + data
        return b'\x05' + cstr(k) + struct.pack('<i', len(v) + 4) + b'\x02' + struct.pack('<i', len(v)) + v
    if isinstance(v, dict):
        return b'\x03' + cstr(k) + document(v)
    if isinstance(v, list):
        return b'\x04' + cstr(k) + document({str(i): x for i, x in enumerate(v)})
    raise TypeError(k)


def document(d):
    body = b''.join(element(k, v) for k, v in d.items()) + b'\0'
    return struct.pack('<i', len(body) + 4) + body


# --- PNG ---
def png(w, h, rgb, border=None):
    fill = bytes(rgb)
    if border:
        edge = b'\0' + bytes(border) * w
        mid = b'\0' + bytes(border) + fill * (w - 2) + bytes(border)
        raw = edge + mid * (h - 2) + edge
    else:
        raw = (b'\0' + fill * w) * h

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def colour(name):
    c = zlib.crc32(name.encode())
    return (64 + (c & 0x7f), 64 + (c >> 8 & 0x7f), 64 + (c >> 16 & 0x7f))


def img(src, title=None):
    """An image document: "src" first, then the binary."""
    d = {'src': src}
    if title:
        d['title'] = title
        d['copyright'] = '© Фото: редакция'
    d['data'] = Bin(png(64, 48, colour(src)))
    return d


def geo(lat, lng, zoom=None):
    d = {} if zoom is None else {'zoom': zoom}
    d.update({'lat': lat, 'long': lng})
    return d


def secs(y, m, d):
    return I64(calendar.timegm((y, m, d, 0, 0, 0)))


# --- data ---
COUNTRIES = [
    dict(id='france', title='Франция', native='France', gen='Франции', prep='Франции', acc='Францию',
         headline='Страна вина, сыра и замков', geo=(46.2276, 2.2137), day=(2027, 7, 14),
         cities=[
             dict(id='paris', title='Париж', native='Paris', gen='Парижа', prep='Париже', acc='Париж',
                  headline='Город огней', geo=(48.8566, 2.3522),
                  pois=[('notre-dame', 'Собор Парижской Богоматери', 'Notre-Dame de Paris', 'true', 48.8530, 2.3499),
                        ('louvre', 'Лувр', 'Musée du Louvre', 'true', 48.8606, 2.3376),
                        ('orsay', 'Музей Орсе', "Musée d'Orsay", 'false', 48.8600, 2.3266)]),
             dict(id='nice', title='Ницца', native='Nice', gen='Ниццы', prep='Ницце', acc='Ниццу',
                  headline='Столица Лазурного берега', geo=(43.7102, 7.2620),
                  pois=[('promenade', 'Английская набережная', 'Promenade des Anglais', 'true', 43.6950, 7.2650),
                        ('castle-hill', 'Замковый холм', 'Colline du Château', 'true', 43.6955, 7.2800),
                        ('matisse', 'Музей Матисса', 'Musée Matisse', 'false', 43.7196, 7.2760)])],
         top=('mont-saint-michel', 'Мон-Сен-Мишель', 'Mont-Saint-Michel', 48.6361, -1.5115)),
    dict(id='italy', title='Италия', native='Italia', gen='Италии', prep='Италии', acc='Италию',
         headline='Музей под открытым небом', geo=(41.8719, 12.5674), day=(2027, 6, 2),
         cities=[
             dict(id='rome', title='Рим', native='Roma', gen='Рима', prep='Риме', acc='Рим',
                  headline='Вечный город', geo=(41.9028, 12.4964),
                  pois=[('colosseum', 'Колизей', 'Colosseo', 'true', 41.8902, 12.4922),
                        ('pantheon', 'Пантеон', 'Pantheon', 'true', 41.8986, 12.4769),
                        ('trevi', 'Фонтан Треви', 'Fontana di Trevi', 'false', 41.9009, 12.4833)]),
             dict(id='venice', title='Венеция', native='Venezia', gen='Венеции', prep='Венеции', acc='Венецию',
                  headline='Город на воде', geo=(45.4408, 12.3155),
                  pois=[('san-marco', 'Площадь Сан-Марко', 'Piazza San Marco', 'true', 45.4341, 12.3388),
                        ('rialto', 'Мост Риальто', 'Ponte di Rialto', 'true', 45.4380, 12.3359),
                        ('accademia', 'Галерея Академии', "Gallerie dell'Accademia", 'false', 45.4312, 12.3281)])],
         top=('pisa-tower', 'Пизанская башня', 'Torre di Pisa', 43.7230, 10.3966)),
]


def pack_url(c, city=None):
    return '%s/%s/%s.bson' % (BASE, c['id'], c['id'] if city is None else c['id'] + '.' + city['id'])


def map_dest(c, city=None):
    d = city or c
    sid = c['id'] if city is None else c['id'] + '/' + city['id']
    o = {'id': sid, 'is_active': True, 'url': pack_url(c, city), 'title': d['title'],
         'title_native': d['native'], 'title_gen': d['gen'], 'title_prep': d['prep'], 'title_acc': d['acc'],
         'headline': d['headline'], 'description': '<p>%s — %s.</p>' % (d['title'], d['headline'].lower()),
         'geo': geo(*d['geo']),
         'thumb': img('images/%s/thumb.png' % sid), 'image': img('images/%s/image.png' % sid)}
    if city is None:
        o['flag_horizontal'] = Bin(png(64, 40, colour(sid + '/flag_h')))
        o['flag_vertical'] = Bin(png(40, 64, colour(sid + '/flag_v')))
        o['destinations'] = [{'destination': map_dest(c, x)} for x in c['cities']]
    return o


def poi(pid, title, native, ec, lat, lng, cats):
    return {'poi': {'id': pid, 'title': title, 'title_native': native, 'editors_choice': ec,
                    'description': '<p>%s — одна из главных достопримечательностей.</p>' % title,
                    'address': native + ', 1', 'working_hours': 'Ежедневно 9:00–18:00',
                    'website_url': 'http://example.org/' + pid, 'price': '15 €',
                    'geo': geo(lat, lng, 15), 'icon': img('images/poi/%s/icon.png' % pid),
                    'gallery': [{'image': img('images/poi/%s/%d.png' % (pid, i), '%s, фото %d' % (title, i))}
                                for i in (1, 2)],
                    'categories': cats}}


def event(eid, title, ec, dests, place, when):
    return {'event': {'id': eid, 'mts': False, 'editorsChoice': ec, 'title': title,
                      'description': '<p>%s.</p>' % title, 'site': 'http://example.org/' + eid,
                      'where': {'precisePlace': place,
                                'destinations': [{'destination': {'id': i, 'title': t}} for i, t in dests]},
                      'thumb': img('images/event/%s/thumb.png' % eid), 'image': img('images/event/%s/image.png' % eid),
                      'when': when}}


def interval(since, until, indeterminate=False):
    return {'sinceDate': secs(*since), 'untilDate': secs(*until), 'indeterminate': indeterminate}


def waypoint(pos, kind, pid, title, description, pt, distance, duration):
    # a waypoint that names no POI has an empty id: the loader looks every id up
    w = {'pos': pos, 'type': kind, 'id': pid or ''}
    w.update({'title': title, 'description': description, 'lat': pt[0], 'long': pt[1],
              'distance': distance, 'duration': duration})
    return w


def country_pack(c):
    cid = c['id']
    tid, ttitle, tnative, tlat, tlng = c['top']
    return {'title_native': c['native'], 'headline': c['headline'],
            'description': '<p><b>%s</b> — %s.</p><p>Столица и главные города — в разделе «Города».</p>'
                           % (c['title'], c['headline'].lower()),
            'type': 'country', 'geo': geo(*c['geo']),
            'gallery': [{'image': img('images/%s/gallery/%d.png' % (cid, i), '%s, вид %d' % (c['title'], i))}
                        for i in (1, 2)],
            'top': [poi(tid, ttitle, tnative, 'true', tlat, tlng, ['sight'])],
            'destinations': [{'destination': {'id': cid + '/' + x['id'], 'title': x['title'], 'url': pack_url(c, x)}}
                             for x in c['cities']],
            'events': [event(cid + '-national-day', 'Национальный праздник', 'true',
                             [(cid, c['title'])], 'По всей стране', [interval(c['day'], c['day'])])],
            'info': [{'item': {'id': 'capital', 'title': 'Столица', 'value': c['cities'][0]['title'], 'type': 'text'}},
                     {'item': {'id': 'currency', 'title': 'Валюта', 'value': 'Евро', 'type': 'text'}},
                     {'item': {'id': 'season', 'title': 'Лучшее время', 'value': '5 6 7 8 9', 'type': 'months'}},
                     {'item': {'id': 'history', 'title': 'История', 'type': 'article',
                               'short_value': 'Коротко об истории',
                               'value': '<p>История %s насчитывает много веков.</p>' % c['gen']}},
                     {'item': {'id': 'visa', 'title': 'Виза', 'type': 'article',
                               'short_value': 'Нужна шенгенская виза',
                               'value': '<p>Для поездки нужна шенгенская виза.</p>'}}],
            'visas': [{'visa': {'visa_type': t, 'necessary_for_russians': 'да', 'visa_note': note,
                                'visa_making': 'В визовом центре, 10 рабочих дней', 'visa_price': price,
                                'visa_price_currency': 'EUR', 'documents': docs}}
                      for t, note, price, docs in
                      [('tourist', 'Шенгенская виза категории C', '90',
                        ['Загранпаспорт', 'Анкета', 'Две фотографии', 'Медицинская страховка']),
                       ('transit', 'Транзитная виза категории A', '90', ['Загранпаспорт', 'Билеты'])]]}


def city_pack(c, x):
    cid, xid = c['id'], x['id']
    pois = x['pois']
    pts = [(p[4], p[5]) for p in pois]
    mid = (round((pts[0][0] + pts[1][0]) / 2, 5), round((pts[0][1] + pts[1][1]) / 2, 5))
    coords = [pts[0][0], pts[0][1], mid[0], mid[1], pts[1][0], pts[1][1]]
    return {'title_native': x['native'], 'headline': x['headline'],
            'description': '<p><b>%s</b> — %s.</p>' % (x['title'], x['headline'].lower()),
            'type': 'city', 'geo': geo(*x['geo']),
            'map': {'tiles': '%s/%s/maps/%s.sqlitedb' % (BASE, cid, xid),
                    'tiles2x': '%s/%s/maps/%s@2x.sqlitedb' % (BASE, cid, xid)},
            'gallery': [{'image': img('images/%s/%s/gallery/1.png' % (cid, xid), x['title'])}],
            'top': [poi(xid + '-' + p[0], p[1], p[2], p[3], p[4], p[5], ['sight', 'museum' if i else 'church'])
                    for i, p in enumerate(pois)],
            'events': [event(xid + '-festival', 'Фестиваль: ' + x['title'], 'true',
                             [(cid + '/' + xid, x['title'])], pois[0][1],
                             [interval((2027, 6, 20), (2027, 6, 22)), interval((2027, 9, 1), (2027, 9, 30), True)]),
                       event(xid + '-fair', 'Ярмарка: ' + x['title'], 'false',
                             [(cid + '/' + xid, x['title']), (cid, c['title'])], pois[2][1],
                             [interval((2027, 12, 1), (2027, 12, 24))])],
            'info': [{'item': {'id': 'transport', 'title': 'Транспорт', 'value': 'Метро и автобусы', 'type': 'text'}}],
            'routes': [{'id': xid + '-walk', 'title': 'Прогулка: ' + x['title'], 'type': 'walk',
                        'description': 'Главные места за один день',
                        'full_description': '<p>Пешая прогулка по главным местам.</p>', 'has_path': True,
                        'thumb': img('images/route/%s-walk/thumb.png' % xid),
                        'image': img('images/route/%s-walk/image.png' % xid),
                        'waypoints': [waypoint(1, 'poi', xid + '-' + pois[0][0], pois[0][1], 'Начало маршрута',
                                               pts[0], 0.0, 0.0),
                                      waypoint(2, 'point', None, 'Кафе по пути', 'Остановка на кофе',
                                               mid, 0.8, 12.0),
                                      waypoint(3, 'poi', xid + '-' + pois[1][0], pois[1][1], 'Конец маршрута',
                                               pts[1], 1.6, 25.0)],
                        'coordinates': coords}]}


def tile_xy(lat, lng, z):
    n = 2 ** z
    return int((lng + 180.0) / 360.0 * n), int((1.0 - math.asinh(math.tan(math.radians(lat))) / math.pi) / 2.0 * n)


TILE_COLOURS = {12: (236, 230, 214), 13: (222, 236, 222), 14: (220, 228, 242), 15: (242, 226, 226),
                16: (232, 232, 232), 17: (246, 238, 218)}


def write_map(path, pts):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute('CREATE TABLE tiles (zoom INTEGER, x INTEGER, y INTEGER, image BLOB, PRIMARY KEY (zoom, x, y))')
    for z, rgb in TILE_COLOURS.items():
        tile = png(256, 256, rgb, tuple(v - 70 for v in rgb))
        xs, ys = zip(*[tile_xy(a, b, z) for a, b in pts])
        # the whole area with a tile's margin up to zoom 15, then only the tiles around each POI (a POI's own map
        # opens at 17)
        cells = {(x, y) for x in range(min(xs) - 1, max(xs) + 2) for y in range(min(ys) - 1, max(ys) + 2)} if z <= 15 else \
            {(x + dx, y + dy) for x, y in zip(xs, ys) for dx in (-1, 0, 1) for dy in (-1, 0, 1)}
        for x, y in sorted(cells):
            db.execute('INSERT INTO tiles (zoom, x, y, image) VALUES (?, ?, ?, ?)', (z, x, y, tile))
    db.commit()
    db.close()
    os.utime(path, (MTIME, MTIME))


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)
    os.utime(path, (MTIME, MTIME))


def main():
    content = os.path.join(ROOT, 'stubs', 'content')
    write(os.path.join(ROOT, 'src', 'main', 'assets', 'map.bson'),
          document({'map': [{'destination': map_dest(c)} for c in COUNTRIES]}))
    for c in COUNTRIES:
        write(os.path.join(content, c['id'], c['id'] + '.bson'), document(country_pack(c)))
        for x in c['cities']:
            write(os.path.join(content, c['id'], '%s.%s.bson' % (c['id'], x['id'])), document(city_pack(c, x)))
            pts = [(p[4], p[5]) for p in x['pois']]
            for name in (x['id'], x['id'] + '@2x'):
                write_map(os.path.join(content, c['id'], 'maps', name + '.sqlitedb'), pts)


if __name__ == '__main__':
    main()
