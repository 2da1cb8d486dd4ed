// The TAERRA web map: top-down tiles, players and markers of one world, kept live over a web socket.
// All URLs are relative, so the page also works behind a public URL with a path.
'use strict';

const $ = (id) => document.getElementById(id);
const canvas = $('map');
const ctx = canvas.getContext('2d');

// Filled from api/config: {tileSize, maxZoom}. The page draws top-down tiles only.
let config = { tileSize: 64, maxZoom: 4 };
let worlds = [];
let players = [];
let layers = [];
const layerShown = new Map(); // layer key -> shown, starting as the layer's "shown" flag
let account = null;
// The view: world id, block coordinates at the centre of the screen, and the (Leaflet) zoom.
const view = { world: null, x: 0, z: 0, zoom: 2 };

// ---- Geometry -------------------------------------------------------------------------------
// As in Leaflet: a tile is 256 screen pixels at its own zoom, and covers tileSize << (maxZoom - zoom)
// blocks. So at zoom z one block is 2^z * (256 / 2^maxZoom) / tileSize pixels.
const blocksPerTile = (zoom) => config.tileSize * 2 ** (config.maxZoom - zoom);
const pixelsPerBlock = () => 256 / blocksPerTile(view.zoom);
const currentWorld = () => worlds.find((w) => w.name === view.world);
// The farthest zoom with tiles: the world's top-down pyramid depth below maxZoom (never below -8).
const minTileZoom = () => {
  const world = currentWorld();
  return Math.max(-8, config.maxZoom - ((world && world.depth && world.depth.top_down) || 0));
};
const clampZoom = (zoom) => Math.min(config.maxZoom + 3, Math.max(minTileZoom() - 2, Math.round(zoom)));
const toScreen = (x, z) => [canvas.clientWidth / 2 + (x - view.x) * pixelsPerBlock(),
  canvas.clientHeight / 2 + (z - view.z) * pixelsPerBlock()];
const enc = encodeURIComponent;

// ---- Tiles ----------------------------------------------------------------------------------
// key "world/zoom/x/z" -> {img, v, pending}. versions holds the ?v= of tiles pushed as updated;
// bulkVersion applies to every tile after a bulk update or a reconnect.
const tiles = new Map();
const versions = new Map();
let bulkVersion = 0;

function tile(zoom, x, z) {
  const key = `${view.world}/${zoom}/${x}/${z}`;
  const v = versions.get(key) || bulkVersion;
  let entry = tiles.get(key);
  if (!entry || (entry.v !== v && !entry.pending)) {
    entry = entry || { img: null };
    entry.v = v;
    entry.pending = true;
    tiles.set(key, entry);
    const img = new Image();
    img.onload = () => { entry.img = img; entry.pending = false; draw(); };
    img.onerror = () => { entry.img = null; entry.pending = false; }; // not rendered (404)
    img.src = `api/tiles/${enc(view.world)}/${zoom}/${x}/${z}.png` + (v ? `?v=${v}` : '');
  }
  return entry.img;
}

// ---- Drawing --------------------------------------------------------------------------------
let drawQueued = false;
function draw() {
  if (!drawQueued) { drawQueued = true; requestAnimationFrame(render); }
}

function render() {
  drawQueued = false;
  const w = canvas.clientWidth, h = canvas.clientHeight, dpr = window.devicePixelRatio || 1;
  if (canvas.width !== Math.round(w * dpr) || canvas.height !== Math.round(h * dpr)) {
    canvas.width = Math.round(w * dpr);
    canvas.height = Math.round(h * dpr);
  }
  ctx.setTransform(dpr, 0, 0, dpr, 0, 0);
  ctx.clearRect(0, 0, w, h);
  if (!view.world) return;
  if (tiles.size > 3000) tiles.clear();
  // Tiles of the nearest zoom that exists, scaled when the view is zoomed past it.
  const zoom = Math.min(config.maxZoom, Math.max(minTileZoom(), view.zoom));
  const span = blocksPerTile(zoom), s = pixelsPerBlock();
  const left = view.x - w / 2 / s, top = view.z - h / 2 / s;
  ctx.imageSmoothingEnabled = false;
  for (let tx = Math.floor(left / span); tx * span < left + w / s; tx++) {
    for (let tz = Math.floor(top / span); tz * span < top + h / s; tz++) {
      const img = tile(zoom, tx, tz);
      const [sx, sy] = toScreen(tx * span, tz * span);
      // Rounded edges keep seams from showing between neighbouring tiles.
      if (img) ctx.drawImage(img, Math.round(sx), Math.round(sy),
        Math.round(sx + span * s) - Math.round(sx), Math.round(sy + span * s) - Math.round(sy));
    }
  }
  layers.forEach((layer) => { if (layerShown.get(layerKey(layer))) layer.markers.forEach(drawMarker); });
  players.filter((p) => p.world === view.world).forEach(drawPlayer);
}

function label(text, x, y) {
  if (!text) return;
  ctx.font = '12px sans-serif';
  ctx.textAlign = 'center';
  ctx.lineWidth = 3;
  ctx.strokeStyle = 'rgba(0, 0, 0, 0.8)';
  ctx.strokeText(text, x, y);
  ctx.fillStyle = '#fff';
  ctx.fillText(text, x, y);
}

function path(points, close, smooth) {
  ctx.beginPath();
  points.forEach(([x, y], i) => {
    if (i === 0) ctx.moveTo(x, y);
    else if (!smooth || i === points.length - 1) ctx.lineTo(x, y);
    // Smooth lines curve through the midpoints, using each point as the control point.
    else ctx.quadraticCurveTo(x, y, (x + points[i + 1][0]) / 2, (y + points[i + 1][1]) / 2);
  });
  if (close) ctx.closePath();
}

function drawMarker(m) {
  ctx.strokeStyle = ctx.fillStyle = m.color;
  ctx.lineWidth = 2;
  if (m.type === 'point') {
    const [x, y] = toScreen(m.position[0], m.position[2]);
    ctx.beginPath();
    ctx.arc(x, y, 5, 0, 2 * Math.PI);
    ctx.fill();
    label(m.label, x, y - 9);
  } else if (m.type === 'line') {
    path(m.points.map((p) => toScreen(p[0], p[2])), false, m.smooth);
    ctx.stroke();
  } else if (m.type === 'area') {
    const points = m.points.map((p) => toScreen(p[0], p[1]));
    path(points, true, false);
    if (!m.hollow) {
      ctx.globalAlpha = 0.25;
      ctx.fill();
      ctx.globalAlpha = 1;
    }
    ctx.stroke();
    const n = points.length || 1;
    label(m.label, points.reduce((a, p) => a + p[0], 0) / n, points.reduce((a, p) => a + p[1], 0) / n);
  }
}

function drawPlayer(p) {
  const [x, y] = toScreen(p.x + 0.5, p.z + 0.5);
  ctx.globalAlpha = p.hidden ? 0.5 : 1; // "hidden" players reach only viewers allowed to see them
  ctx.beginPath();
  ctx.arc(x, y, 6, 0, 2 * Math.PI);
  ctx.fillStyle = p.color || '#fff';
  ctx.fill();
  ctx.lineWidth = 2;
  ctx.strokeStyle = '#000';
  ctx.stroke();
  label(p.name, x, y - 10); // anonymous players come without a name
  ctx.globalAlpha = 1;
}

// ---- Panel ----------------------------------------------------------------------------------
const layerKey = (layer) => (layer.personal ? 'personal:' : 'world:') + layer.id;

function showWorlds() {
  $('world').replaceChildren(...worlds.map((w) =>
    new Option(w.displayName + (w.private ? ' (private)' : ''), w.name, false, w.name === view.world)));
  $('status').hidden = worlds.length > 0;
  $('status').textContent = 'No worlds to show.';
}

function showLayers() {
  $('layers').replaceChildren(...layers.map((layer) => {
    const key = layerKey(layer);
    if (!layerShown.has(key)) layerShown.set(key, layer.shown);
    const box = document.createElement('input');
    box.type = 'checkbox';
    box.checked = layerShown.get(key);
    box.onchange = () => { layerShown.set(key, box.checked); draw(); };
    const item = document.createElement('li');
    const text = document.createElement('label');
    text.append(box, ' ' + layer.label);
    item.append(text);
    return item;
  }));
}

function showPlayers() {
  $('players').replaceChildren(...players.filter((p) => p.world === view.world).map((p) => {
    const item = document.createElement('li');
    item.textContent = p.name || 'Anonymous';
    item.onclick = () => { view.x = p.x + 0.5; view.z = p.z + 0.5; moved(); };
    return item;
  }));
  draw();
}

function showAccount() {
  $('account-name').textContent = account ? account.name : '';
  $('account-name').hidden = $('logout').hidden = !account;
  $('login').hidden = !!account;
}

// ---- Data -----------------------------------------------------------------------------------
async function getJson(url) {
  const response = await fetch(url, { cache: 'no-store' });
  return response.ok && response.status !== 204 ? response.json() : null;
}

// Session routes take the bare code or claim as a text body. The browser adds the
// Sec-Fetch-Site/Origin headers the server's same-origin check reads; the cookie rides along.
const post = (url, body) => fetch(url, { method: 'POST', body: body || '', headers: { 'Content-Type': 'text/plain' } });

async function loadAccount() { account = await getJson('api/account'); showAccount(); }
async function loadPlayers() { players = (await getJson('api/players')) || []; showPlayers(); }

async function loadMarkers() {
  const world = view.world;
  const result = world ? await getJson(`api/markers/${enc(world)}`) : null;
  if (world !== view.world) return; // the world changed while loading
  layers = result || [];
  showLayers();
  draw();
}

async function loadWorlds() {
  worlds = (await getJson('api/worlds')) || [];
  if (!currentWorld()) selectWorld(worlds.length ? worlds[0].name : null);
  showWorlds();
  draw();
}

function selectWorld(name, x, z, zoom) {
  const changed = name !== view.world;
  view.world = name;
  $('world').value = name;
  const spawn = (currentWorld() || {}).spawn || { x: 0, z: 0 };
  view.x = x !== undefined ? x : spawn.x + 0.5;
  view.z = z !== undefined ? z : spawn.z + 0.5;
  view.zoom = clampZoom(zoom !== undefined ? zoom : view.zoom);
  if (changed) {
    layers = [];
    subscribe();
    loadMarkers();
    showPlayers();
  }
  moved();
}

// ---- Link: #world=&x=&z=&zoom=, as the mod's "copy link" writes it ------------------------------
let hashTimer = 0;
function moved() {
  draw();
  clearTimeout(hashTimer);
  hashTimer = setTimeout(() => {
    if (!view.world) return;
    const params = new URLSearchParams({ world: view.world, x: Math.floor(view.x), z: Math.floor(view.z), zoom: view.zoom });
    history.replaceState(null, '', '#' + params);
  }, 300);
}

function readLink() {
  const params = new URLSearchParams(location.hash.slice(1));
  const number = (name) => (params.get(name) && isFinite(params.get(name)) ? Number(params.get(name)) : undefined);
  const world = params.get('world');
  if (world === null || !worlds.some((w) => w.name === world)) return false;
  const x = number('x'), z = number('z');
  selectWorld(world, x === undefined ? undefined : x + 0.5, z === undefined ? undefined : z + 0.5, number('zoom'));
  return true;
}

// ---- Log-in ---------------------------------------------------------------------------------
function loginError(text) {
  $('login-error').textContent = text || '';
  $('login-error').hidden = !text;
}

// After the session changed, the socket reconnects (it is bound to the cookie it opened with)
// and everything the viewer may see is fetched again.
async function sessionChanged() {
  showAccount();
  if (socket) socket.close();
  await loadWorlds();
  loadMarkers();
  loadPlayers();
}

async function loginWithCode(code) {
  const response = await post('api/login', code);
  if (response.ok) {
    account = await response.json();
    loginError('');
  } else {
    loginError('That log-in link is invalid or has expired.');
  }
}

let pairing = 0; // bumped to stop an earlier polling loop
async function startPairing() {
  loginError('');
  const response = await post('api/login/pair');
  if (!response.ok) return loginError('Could not start logging in.');
  const pair = await response.json();
  const run = ++pairing;
  $('pair-command').textContent = `/taerra login ${pair.code}`;
  $('pairing').hidden = false;
  while (run === pairing) {
    await new Promise((resolve) => setTimeout(resolve, 2000));
    const claim = await post('api/login/claim', pair.claim).catch(() => null);
    if (!claim || claim.status === 202) continue; // still waiting (or a network hiccup)
    $('pairing').hidden = true;
    pairing++;
    if (claim.ok) {
      account = await claim.json();
      sessionChanged();
    } else {
      loginError('The code expired. Log in again to get a new one.');
    }
  }
}

$('login').onclick = startPairing;
$('logout').onclick = async () => {
  await post('api/logout');
  account = null;
  sessionChanged();
};

// ---- Web socket -----------------------------------------------------------------------------
let socket = null;
let connectedBefore = false;

function subscribe() {
  if (socket && socket.readyState === WebSocket.OPEN) socket.send(JSON.stringify({ type: 'subscribe', world: view.world }));
}

function connect() {
  const url = new URL('ws', location.href);
  url.protocol = url.protocol === 'https:' ? 'wss:' : 'ws:';
  const ws = socket = new WebSocket(url);
  ws.onopen = () => {
    subscribe();
    if (connectedBefore) {
      // Pushes may have been missed while disconnected.
      bulkVersion = Date.now();
      loadAccount();
      loadWorlds();
      loadMarkers();
      loadPlayers();
    }
    connectedBefore = true;
  };
  ws.onclose = () => {
    if (socket === ws) socket = null;
    setTimeout(connect, connectedBefore ? 1000 : 5000);
  };
  ws.onmessage = (event) => {
    const message = JSON.parse(event.data);
    if (message.type === 'tile_updated' && message.world === view.world) {
      // Each tile is [zoom, x, z, view, rotation]; a bulk update reloads every tile.
      if (message.bulk) bulkVersion = Date.now();
      else (message.tiles || []).filter((t) => t[3] === undefined || t[3] === 'top_down')
        .forEach(([zoom, x, z]) => versions.set(`${message.world}/${zoom}/${x}/${z}`, Date.now()));
      draw();
    } else if (message.type === 'players') {
      players = message.data || [];
      showPlayers();
    } else if (message.type === 'markers' && message.world === view.world) {
      loadMarkers();
    } else if (message.type === 'worlds') {
      loadWorlds();
      loadPlayers();
    } else if (message.type === 'account') {
      loadAccount();
      loadWorlds();
      loadMarkers();
      loadPlayers();
    }
  };
}

// ---- Input ----------------------------------------------------------------------------------
let drag = null;
canvas.addEventListener('pointerdown', (e) => {
  drag = { x: e.clientX, y: e.clientY };
  canvas.setPointerCapture(e.pointerId);
  canvas.classList.add('dragging');
});
canvas.addEventListener('pointermove', (e) => {
  if (!drag) return;
  view.x -= (e.clientX - drag.x) / pixelsPerBlock();
  view.z -= (e.clientY - drag.y) / pixelsPerBlock();
  drag = { x: e.clientX, y: e.clientY };
  moved();
});
const endDrag = () => { drag = null; canvas.classList.remove('dragging'); };
canvas.addEventListener('pointerup', endDrag);
canvas.addEventListener('pointercancel', endDrag);
canvas.addEventListener('wheel', (e) => {
  e.preventDefault();
  const zoom = clampZoom(view.zoom + (e.deltaY < 0 ? 1 : -1));
  if (zoom === view.zoom) return;
  // Keep the block under the cursor in place.
  const dx = e.clientX - canvas.clientWidth / 2, dy = e.clientY - canvas.clientHeight / 2;
  const before = pixelsPerBlock();
  view.zoom = zoom;
  view.x += dx / before - dx / pixelsPerBlock();
  view.z += dy / before - dy / pixelsPerBlock();
  moved();
}, { passive: false });
window.addEventListener('resize', draw);
$('world').onchange = () => selectWorld($('world').value);
window.addEventListener('hashchange', async () => {
  const login = new URLSearchParams(location.hash.slice(1)).get('login');
  if (login) {
    history.replaceState(null, '', location.pathname + location.search);
    await loginWithCode(login);
    await sessionChanged();
    moved();
  } else {
    readLink();
  }
});

// ---- Start ----------------------------------------------------------------------------------
(async function start() {
  // A #login=CODE link from /taerra login is redeemed first, so the lists below already see the session.
  const login = new URLSearchParams(location.hash.slice(1)).get('login');
  if (login) {
    history.replaceState(null, '', location.pathname + location.search);
    await loginWithCode(login);
  }
  const loaded = await getJson('api/config');
  if (loaded) config = loaded;
  await loadAccount();
  connect();
  await loadWorlds();
  if (!readLink()) moved();
  loadPlayers();
})();
