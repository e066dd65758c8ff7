-- A DT declaration (the latest of all, so the full list shows it first)
insert into Instance (id, type) values (811140001, 1010);
insert into AbstractDTDeclaration (id, outNumber, declarationDate) values (811140001, 'J-RS', '2099-12-31');
