/* Shared by the control pages HTML/BLE02/main.html (Bluetooth light) and HTML/V5/main.html (Wi-Fi light):
   reads sn, ip and l from the part after '#', calls the app's AppJS bridge and shows what every
   function the app calls in the page receives. */

/* the host opens the page as main.html#?sn=...&ip=...&l=...&f=3 */
var P={};
location.hash.replace(/^#\??/,'').split('&').forEach(function(kv){var i=kv.indexOf('=');
  if(i>0)try{P[kv.slice(0,i)]=decodeURIComponent(kv.slice(i+1))}catch(e){P[kv.slice(0,i)]=kv.slice(i+1)}});
['sn','ip','l'].forEach(function(k){$(k).textContent=P[k]||'-'});

/* ---- music ---- */
function songsUI(){var r=call('musicLocalList'),box=$('songs'),l;box.textContent='';if(r==null)return;
  try{l=JSON.parse(r)}catch(e){show(r);log('musicLocalList parse error: '+e);return}
  if(!l.length)box.appendChild(el('label','No local songs'));
  l.forEach(function(s){var row=el('div'),b=el('button','Play'),t=Math.round((s.duration||0)/1000);
    row.appendChild(el('span',s.name+' - '+(s.singer||'')+' ('+Math.floor(t/60)+':'+('0'+t%60).slice(-2)+') '));
    b.onclick=function(){call('musicStartLocal',String(s.idx),n('fftSize'),n('mode'))};
    row.appendChild(b);box.appendChild(row)});
}

/* ---- functions called by the app ---- */
var fftCount=0,netconfig={};
function bleRecv(b){got('bleRecv',arguments);show('bleRecv: '+b64info(b))}
function ble_ready(id){got('ble_ready',arguments);$('state').textContent='ready: '+id}
function ble_offline(id){got('ble_offline',arguments);$('state').textContent='offline: '+id}
function ble_idle(id){got('ble_idle',arguments);$('state').textContent='idle: '+id}
function ble_sync(flag,b){got('ble_sync',arguments);show('ble_sync flag '+flag+': '+b64info(b))}
function udpRecv(ip,port,b){got('udpRecv',arguments);show('udpRecv '+ip+':'+port+': '+b64info(b))}
function musicCB(o){got('musicCB',arguments);$('mstat').textContent=o&&o.op=='start'?'Playing '+(o.name||'')+' ('+o.duration+' ms)':'Music: '+(o&&o.op)}
/* called for every FFT capture: counted, not logged */
function music_fft(b){fftCount++;$('fft').textContent='FFT frames: '+fftCount+', last '+b64info(b)}
/* the host's menu item "device settings" */
function go_setting(){got('go_setting',arguments)}
netconfig.setLastAp=function(){got('netconfig.setLastAp',arguments);$('ap').textContent='Last AP: '+fmt(arguments)};
netconfig.onSsid=function(s){got('netconfig.onSsid',arguments);$('ssid').textContent='SSID: '+s};

if(!window.AppJS)note('window.AppJS is missing: the page is not running inside the app, so controls only log.');
