-- S04, S05: two countries of the classifier and a DT declaration whose ware has a country field
insert into Instance (id, type) values (811040101, 100);
insert into Instance (id, type) values (811040102, 100);
insert into CountryTS (id, code, alpha2, short, onDate) values (811040101, 'J91', 'X1', 'COUNTRY ONE', '2000-01-01');
insert into CountryTS (id, code, alpha2, short, onDate) values (811040102, 'J92', 'X2', 'COUNTRY TWO', '2000-01-01');
insert into Instance (id, type) values (811040001, 1010);
insert into AbstractDTDeclaration (id, outNumber, declarationDate) values (811040001, 'J-S04', '2001-01-01');
insert into DTWare (id, type, declaration, wareIndex, sortIndex, description) values (811040011, 1110, 811040001, 1, 1, 'Bolts');
-- an EPI air declaration (airport field sync)
insert into Instance (id, type) values (811050001, 4204);
insert into EpiDeclaration (id, outNumber, declarationDate) values (811050001, 'J-S05', '2001-01-01');
