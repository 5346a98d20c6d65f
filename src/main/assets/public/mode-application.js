// Présence de l'application native : posé avant tout script du site, il dit à
// la page qu'elle tourne dans l'application.
(function () {
  window.ZalveZoApplication = true;
  function marquer() {
    document.documentElement.classList.add('application-zalvezo');
  }
  if (document.documentElement) marquer();
  else document.addEventListener('readystatechange', marquer, { once: true });
})();
