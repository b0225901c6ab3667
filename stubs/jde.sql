-- Stand-in for JDE's voucher table in JDE's Oracle database, created in the local PostgreSQL:
-- the columns of the push's INSERT. yrpg.fi.gl.jdecontract.view names it (jde_voucher).
DROP TABLE IF EXISTS jde_voucher;
CREATE TABLE jde_voucher (
    FYKY varchar, FYDOCU varchar, FYRC5 integer, FYCO varchar, FYDGJ varchar,
    FYEXA varchar, FYEXR varchar, FYANI varchar, FYAA numeric, FYCRCD varchar,
    FYABT1 varchar, FYABT2 varchar, FYABT3 varchar, FYABT4 varchar,
    FYABR1 varchar, FYABR2 varchar, FYABR3 varchar, FYABR4 varchar, FYPOST varchar,
    FYDL02 varchar, FYDL03 varchar, FYDL04 varchar, FYDL05 varchar, FYDL06 varchar,
    FYDL07 varchar, FYDL08 varchar, FYDL09 varchar, FYUSER varchar, FYICU varchar,
    FYSBL varchar, FYCKNU varchar, FYVINV varchar, FYDSCA varchar, FYIST varchar,
    FYDOC varchar, FYJELN varchar,
    FYDATE01 date, FYDATE02 date, FYDATE03 date, FYDATE04 date, FYDATE05 date,
    FYAN01 numeric, FYAN02 numeric, FYAN03 numeric, FYAN04 numeric, FYAN05 numeric
);
