/* Shared helpers of the merchant tool pages (growth275, merchant277, ops279, withdraw244). */
function $(id) { return document.getElementById(id); }
function el(tag, cls, txt) { var e = document.createElement(tag); if (cls) e.className = cls; if (txt != null) e.textContent = String(txt); return e; }
function add(parent, tag, cls, txt) { return parent.appendChild(el(tag, cls, txt)); }
function btn(parent, text, cls, fn) { var b = add(parent, 'button', cls || '', text); b.type = 'button'; b.onclick = fn; return b; }
function ms(v) { var t = typeof v === 'number' ? v : Date.parse(v); return isNaN(t) ? 0 : t; }
function when(v) {
  var t = ms(v); if (!t) return '';
  var d = new Date(t);
  function p(x) { return (x < 10 ? '0' : '') + x; }
  return p(d.getDate()) + '/' + p(d.getMonth() + 1) + '/' + d.getFullYear() + ' ' + p(d.getHours()) + '.' + p(d.getMinutes());
}
function rupiah(n) {
  var v = Math.round(Number(n) || 0), s = String(Math.abs(v)).replace(/\B(?=(\d{3})+(?!\d))/g, '.');
  return (v < 0 ? '-Rp ' : 'Rp ') + s;
}
function say(text, ok) { var m = $('msg'); m.textContent = text; m.className = 'msg ' + (ok ? 'ok' : 'err'); }
function quiet() { $('msg').className = 'msg hidden'; }
function list(d, key) { return d && Array.isArray(d[key]) ? d[key] : []; }

/* The store picker of growth275, merchant277 and ops279: the page's init, then the account's stores
   in the select #store, then the page's own choose(). A failure offers the page's start() again. */
function begin() {
  call('init', 'init', {}, function (d, e) {
    if (e) return fail(e);
    S.merchantId = d && d.merchantId ? String(d.merchantId) : '';
    call('me', 'me', {}, onMe);
  });
}
function fail(e) { say(e); var v = $('view'); v.textContent = ''; btn(v, 'Coba lagi', 'primary wide', start); }
function onMe(d, e) {
  if (e) return fail(e);
  S.stores = list(d, 'stores'); S.uid = d && d.uid;
  var sel = $('store'); sel.textContent = '';
  if (!S.stores.length) { $('view').textContent = ''; return say('Akun ini belum terhubung ke toko mana pun.'); }
  S.stores.forEach(function (s) { add(sel, 'option', '', (s.name || s.id) + (s.role === 'owner' ? '' : ' (staf)')).value = s.id; });
  var pick = S.stores.filter(function (s) { return s.id === S.merchantId; })[0] || S.stores[0];
  sel.value = pick.id; sel.disabled = S.stores.length < 2;
  choose(pick.id);
}
